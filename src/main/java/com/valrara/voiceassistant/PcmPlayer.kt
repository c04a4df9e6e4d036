/*
 * Plays 16-bit mono PCM through an AudioTrack in stream mode: play() plays a whole clip and blocks
 * until it has been heard; openStream() gives a Session that takes chunks as they arrive. stop()
 * interrupts whatever is playing.
 */
package com.valrara.voiceassistant

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

class PcmPlayer(context: Context) {

    /**
     * The session opened last; stop() halts it, and close() clears this slot only while it still
     * points at the closing session, so a newer session is never dropped.
     */
    @Volatile private var current: Session? = null

    /**
     * Wraps an AudioTrack that is already playing: write() appends audio, awaitEnd() waits for it
     * to be heard and close() releases the track, which makes the session unusable.
     */
    inner class Session internal constructor(private val track: AudioTrack, private val rate: Int) {
        /**
         * Volatile because halt() comes through stop(), possibly from another thread than the one
         * writing.
         */
        @Volatile private var stopped = false
        /**
         * Frames written so far, one per 16-bit mono sample: 8192 bytes give 4096 frames.
         */
        private var frames = 0L

        /** 写入一段 PCM；被停止或写入失败时返回 false。 */
        fun write(chunk: ByteArray): Boolean {
            if (stopped || chunk.isEmpty()) return false
            val n = track.write(chunk, 0, chunk.size)
            if (n <= 0) return false
            frames += n / 2
            return true
        }

        /** 等到已写入的音频播完；中途被停止返回 false。 */
        fun awaitEnd(): Boolean {
            // Wait at most the written length plus 2 s; 16000 frames at 16000 Hz give 1000 + 2000
            // = 3000 ms. A timeout also returns true unless stopped.
            val deadline = System.currentTimeMillis() + frames * 1000 / rate + 2000
            while (!stopped && track.playbackHeadPosition < frames && System.currentTimeMillis() < deadline) Thread.sleep(20)
            return !stopped
        }

        internal fun halt() {
            stopped = true
            // Pause and flush drop queued audio so playback ends at once; failures on a stopped
            // track are ignored.
            runCatching { track.pause(); track.flush() }
        }

        fun close() {
            if (current === this) current = null
            runCatching { track.stop() }
            // Runs even when stop() threw, since runCatching swallows it.
            track.release()
        }
    }

    fun openStream(rate: Int): Session? = try {
        // Halts any earlier session first, so only one track plays at a time.
        stop()
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is at least the platform minimum or 0.2 s of audio (rate/5 frames × 2 bytes);
        // at 16000 Hz that is 6400 bytes.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(min, rate / 5 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.play()
        Session(track, rate).also { current = it }
    } catch (e: Exception) {
        AppState.log("音频播放器打开失败：${e.message}")
        null
    }

    /** 整段播放，播完返回 true；打不开或被停止返回 false。 */
    fun play(pcm: ByteArray, rate: Int): Boolean {
        val s = openStream(rate) ?: return false
        try {
            var off = 0
            while (off < pcm.size) {
                val n = minOf(8192, pcm.size - off)
                if (!s.write(pcm.copyOfRange(off, off + n))) return false
                off += n
            }
            return s.awaitEnd()
        } finally {
            // The track is closed on every path, including a stop midway.
            s.close()
        }
    }

    fun stop() {
        current?.halt()
        current = null
    }
}
