/*
 * Covers speech output: fetching audio from a TTS endpoint, playing it, caching it and converting
 * WAV data. A helper builds 16-bit PCM WAV bytes. The first test speaks a line through the
 * "openai-audio" protocol, counts the bytes written to AudioTrack through the ShadowAudioTrack
 * listener, and speaks the same line again to check that the cache answers the second call. The
 * second test checks how to16kMono mixes channels, changes the sample rate and handles input that
 * has no header.
 */
package com.valrara.voiceassistant

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    /** 16-bit PCM WAV whose every frame holds the given channel values. */
    private fun wav(rate: Int, frames: Int, vararg channel: Short): ByteArray {
        // Sample bytes: frames × channels × 2, so 3200 mono frames give 6400 bytes.
        val data = frames * channel.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header: the RIFF size is 36 + data, the fmt chunk is 16 bytes with format 1,
        // the byte rate is rate × channels × 2, the block align is channels × 2, and the sample
        // width is 16 bits.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channel.size.toShort()).putInt(rate).putInt(rate * channel.size * 2)
            .putShort((channel.size * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data)
        repeat(frames) { channel.forEach { b.putShort(it) } }
        return b.array()
    }

    @Test fun speakFetchesWavCachesItAndPlaysTheSamples() {
        val app = RuntimeEnvironment.getApplication()
        var played = 0
        // Adds up every chunk written to an AudioTrack, so played counts sample bytes.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        // 3200 mono frames at 16 kHz make 0.2 s of sound.
        server.enqueue(MockResponse().setBody(Buffer().write(wav(16000, 3200, 1200))))
        val config = Config(app).apply {
            ttsBaseUrl = "http://127.0.0.1:${server.port}/v1"
            ttsKey = "tts-key"
            ttsProtocol = "openai-audio"
        }
        val player = TtsPlayer(app)

        assertTrue(runBlocking { player.speak("欢迎来到直播间", config, voiceId = "alloy") })
        val req = server.takeRequest()
        assertEquals("/v1/audio/speech", req.path)
        assertEquals("Bearer tts-key", req.getHeader("Authorization"))
        // 6400 = 3200 frames × 1 channel × 2 bytes; the 44 header bytes are not played.
        assertEquals(6400, played)
        assertTrue(File(app.cacheDir, "tts_cache").listFiles()!!.single().name.endsWith(".wav"))

        // The same line again is played from the cache without asking the server.
        assertTrue(runBlocking { player.speak("欢迎来到直播间", config, voiceId = "alloy") })
        assertEquals(1, server.requestCount)
        // The server count stays at 1 while the played bytes double, from 6400 to 12800.
        assertEquals(12800, played)
    }

    @Test fun to16kMonoMixesAndResamplesAndPassesRawPcm() {
        // 2400 stereo frames at 24 kHz make 0.1 s of sound, which is 1600 samples at 16 kHz; the
        // channels 1000 and 3000 mix to 2000.
        val pcm = WavUtil.to16kMono(wav(24000, 2400, 1000, 3000))
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertEquals(1600, samples.remaining())
        assertTrue((0 until 1600).all { samples.get(it) == 2000.toShort() })

        val raw = byteArrayOf(1, 0, -1, -1, 0, 16)
        // Six bytes with no RIFF header come back with the same content.
        assertTrue(raw.contentEquals(WavUtil.to16kMono(raw)))
    }
}
