/*
 * Plays one background track at a time from a BgmState, building a new MediaPlayer whenever the
 * track or the silent setting changes. sync is the entry point: it stores the state, stops on an
 * empty list, pauses when disabled, refreshes looping and volume on the existing player, and loads
 * the current track. playTrack prepares asynchronously, and its completion and error listeners
 * chain into next. The failed counter stops that chain after as many failures in a row as there
 * are tracks. setDucked only rescales volume.
 */
package com.valrara.voiceassistant

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log

import java.util.Random

/**
 * 后台音乐播放器：
 * - 同一时间只持有一个 MediaPlayer。
 * - 静音时禁止系统及其他 App 捕获其播放的音频。
 */
class BgmPlayer(private val context: Context) {

    /**
     * The only player held; playTrack releases the old one before creating a new one.
     */
    private var player: MediaPlayer? = null
    private var failed = 0
    @Volatile
    private var ducked = false
    /**
     * Silent flag the current player's capture policy was built with; null until playTrack first
     * reaches that point.
     */
    private var silentApplied: Boolean? = null
    private var state = BgmState()
    private var index = 0
    private var playing = false
    private var loadedUri: String? = null
    private val random = Random()

    /** 曲目切换回调。 */
    var onTrackChanged: ((String) -> Unit)? = null

    /** 应用最新状态。autoPlay=true 且尚无播放时开始播放。 */
    fun sync(newState: BgmState, autoPlay: Boolean) {
        state = newState
        // An empty list releases the player, while disabled only pauses so the same player can
        // resume later.
        if (state.tracks.isEmpty()) { stop(); return }
        if (!state.enabled) { pause(); return }

        // 静音状态切换：捕获策略需在重建播放器时指定，不能热改。
        val silent = isSilent()
        val active = player
        // Mute or zero volume flipped against the built capture policy, so the track is rebuilt
        // from its current position.
        if (active != null && silentApplied != null && silentApplied != silent) {
            val pos = runCatching { active.currentPosition }.getOrDefault(0)
            playTrack(index, pos)
            return
        }

        player?.let {
            runCatching { it.isLooping = state.mode == BgmState.MODE_SINGLE }
            applyVolume(it)
        }

        // Falls back to the first track when currentUri is null or not in the list.
        val target = state.tracks.find { it.uri == state.currentUri }
            ?: state.tracks.firstOrNull() ?: return
        // A different track resets the failure count and starts at 0 ms; the same track is only
        // resumed, and only when autoPlay is set.
        if (loadedUri != target.uri) {
            failed = 0
            playTrack(state.tracks.indexOf(target), 0)
        } else if (autoPlay && !playing) {
            runCatching { player?.start() }
            playing = player != null
        }
    }

    /** 避让：压低音量，不中断播放。 */
    fun setDucked(value: Boolean) {
        if (ducked == value) return
        ducked = value
        player?.let { applyVolume(it) }
    }

    /** 暂停播放。 */
    fun pause() {
        runCatching { player?.pause() }
        playing = false
    }

    /** 释放播放器。 */
    fun release() = stop()

    /**
     * startMs is non-zero only when sync rebuilds a player to keep the position.
     */
    private fun playTrack(target: Int, startMs: Int = 0) {
        releasePlayer()
        val tracks = state.tracks
        if (tracks.isEmpty()) return
        // Wraps any index into range, e.g. target -1 with 3 tracks gives ((-1 % 3) + 3) % 3 = 2.
        index = ((target % tracks.size) + tracks.size) % tracks.size
        val track = tracks[index]

        val mp = MediaPlayer()
        player = mp
        loadedUri = track.uri
        onTrackChanged?.invoke(track.uri)
        // playing becomes true only once the prepared listener starts playback.
        playing = false

        val silent = isSilent()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            setAllowedCapturePolicy(
                                if (silent) AudioAttributes.ALLOW_CAPTURE_BY_NONE
                                else AudioAttributes.ALLOW_CAPTURE_BY_ALL
                            )
                        }
                    }
                    .build()
            )
            // Remembered so sync can detect when a rebuild is needed.
            silentApplied = silent
            mp.isLooping = state.mode == BgmState.MODE_SINGLE
            mp.setDataSource(context, Uri.parse(track.uri))
            applyVolume(mp)
            mp.setOnPreparedListener {
                if (startMs > 0) runCatching { it.seekTo(startMs) }
                // Disabled while preparing: stays paused until sync resumes it.
                if (!state.enabled) return@setOnPreparedListener
                runCatching { it.start() }
                playing = true
                failed = 0
            }
            // In single mode the player loops itself, so completion does not advance.
            mp.setOnCompletionListener { if (state.mode != BgmState.MODE_SINGLE) next(auto = true) }
            mp.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "background music error $what/$extra: ${track.name}")
                failed++
                next(auto = true)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and trigger a second next.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "background music prepare failed: ${e.message}")
            failed++
            next(auto = true)
        }
    }

    private fun next(auto: Boolean) {
        val tracks = state.tracks
        if (tracks.isEmpty()) { stop(); return }
        if (!auto) { playTrack(index); return }
        // Counts failures since the last successful start; once it reaches the track count, every
        // track has had a chance and playback stops.
        if (failed >= tracks.size) {
            Log.w(TAG, "background music: all tracks failed")
            stop()
            return
        }
        val target = when {
            tracks.size <= 1 -> 0
            state.mode == BgmState.MODE_RANDOM -> {
                val r = random.nextInt(tracks.size)
                // Avoids repeating the current track, e.g. 3 tracks, index 2, r 2 gives 0.
                if (r == index) (r + 1) % tracks.size else r
            }
            else -> (index + 1) % tracks.size  // 顺序/单曲切歌都顺延
        }
        playTrack(target)
    }

    /**
     * Volumes at or below 0.001 count as silent, matching the capture policy chosen in playTrack.
     */
    private fun isSilent() = state.muted || state.volume.coerceIn(0f, 1f) <= 0.001f

    private fun applyVolume(mp: MediaPlayer) {
        var v = if (state.muted) 0f else state.volume.coerceIn(0f, 1f)
        // Ducking scales the set volume, e.g. 0.6 becomes 0.21; muted stays 0.
        if (ducked) v *= 0.35f
        runCatching { mp.setVolume(v, v) }
    }

    private fun releasePlayer() {
        val mp = player ?: return
        // Fields are cleared before stop and release so the player reads as empty even if those
        // calls throw.
        player = null
        loadedUri = null
        playing = false
        runCatching { mp.stop() }
        runCatching { mp.release() }
    }

    private fun stop() = releasePlayer()

    private companion object {
        const val TAG = "BgmPlayer"
    }
}
