/*
 * Turns reply text into speech and plays it through PcmPlayer. speak cleans the text and resolves
 * the voice, model, emotion, speed and language, then hashes them into a cache key. On the IO
 * dispatcher it tries a cached file first, then streaming synthesis, then whole-clip synthesis.
 * speakStreaming and synthesizeAndPlay store their audio under the key in tts_cache as .pcm or
 * .wav, so a later call with identical parameters hits findCached. isSpeaking and activeStream are
 * shared with stop(), which uses activeStream to cancel a connection in progress.
 */
package com.valrara.voiceassistant

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 播报：合成语音并通过 [PcmPlayer] 播放。
 * - 优先流式：边收边播，首句可听时间大幅缩短
 * - 流式不可用时回退整段合成 + 整段播放
 * - 合成结果按文本+音色等参数缓存，重复播报无需请求
 */
class TtsPlayer(private val context: Context) {

    /**
     * Created when the player is constructed; cache files are named by the 64-character hex key
     * plus .pcm or .wav.
     */
    private val cacheDir = File(context.cacheDir, "tts_cache").apply { mkdirs() }
    private val pcmPlayer = PcmPlayer(context.applicationContext)

    /** 当前流式合成连接（停止时取消） */
    @Volatile
    private var activeStream: TtsClient.TtsStream? = null

    /**
     * True only while a stream or clip is playing: it is set after a stream connects or a clip
     * starts, and cleared in finally blocks, so callers can poll it.
     */
    @Volatile
    var isSpeaking = false
        private set

    /**
     * Returns false for blank text or a missing key without touching the network; otherwise
     * returns the result of the cache, streaming or whole-clip path.
     */
    suspend fun speak(
        text: String,
        config: Config,
        voiceId: String? = null,
        speedOverride: Float? = null,
        emotionOverride: String? = null,
        languageOverride: String? = null
    ): Boolean {
        val rawText = text.trim()
        val cleaned = LiveVoice.prepare(rawText)
        if (cleaned.isBlank()) return false
        if (config.ttsKey.isBlank()) {
            AppState.log("TTS Key 未配置，无法播报")
            return false
        }
        // 复刻音色走专线：固定 speed=1、不支持 emotion、需用对应的 tts 模型
        val voiceToUse = when {
            // An explicit voiceId wins over the configured voice; a blank string counts as absent,
            // and null means no voice override.
            !voiceId.isNullOrBlank() -> voiceId
            config.ttsVoiceId.isNotBlank() -> config.ttsVoiceId
            else -> null
        }
        // A null voice is checked as an empty string, so having no voice never selects the clone
        // path on its own.
        val isClone = VoiceCloneStore.isCloned(voiceToUse ?: "")
        val effectiveModel = if (isClone) VoiceCloneStore.modelOf(voiceToUse ?: "") else config.ttsModel
        // An explicit or configured emotion is kept after trimming; only when it is blank does the
        // model check pick one from the reply text.
        val emo = if (isClone) "" else (emotionOverride ?: config.ttsEmotion).trim().ifBlank {
            // 未显式指定时，按回复语义为支持情绪的模型自动挑情绪
            if (effectiveModel.contains("speech-2.8", ignoreCase = true) || LiveVoice.isQwenAudio(effectiveModel)) LiveVoice.emotionFor(cleaned) else ""
        }
        val spd = if (isClone) 1.0f else (speedOverride ?: config.ttsSpeed)
        val ttsLang = Languages.find(languageOverride).code
        // Cloned voices get the prepared text unchanged; other voices get LiveVoice.perform for
        // the model and language, and this result is what gets hashed and synthesized.
        val spokenText = if (isClone) cleaned else LiveVoice.perform(cleaned, effectiveModel, ttsLang)

        // The key hashes the final text, so the same reply with a different speed, emotion or
        // language becomes a separate cache entry.
        val key = cacheKey(spokenText, voiceToUse, config.ttsBaseUrl, effectiveModel, spd, emo, ttsLang)
        return withContext(Dispatchers.IO) {
            // 1) 命中缓存：整段播（已有音频，无需再流式）
            findCached(key)?.let { audio ->
                AppState.log("播报缓存命中（不再合成）")
                // Cached audio skips both synthesis paths.
                return@withContext playBytes(audio)
            }
            // 2) 流式优先
            speakStreaming(spokenText, config, voiceToUse, key, spd, emo, ttsLang)
                // 3) 流式未开播：回退整段合成
                ?: synthesizeAndPlay(spokenText, config, voiceToUse, key, spd, emo, ttsLang)
        }
    }

    /** 流式合成并播放；返回 true/false 表示处理完成，返回 null 表示未开播需回退 */
    private fun speakStreaming(
        text: String,
        config: Config,
        voiceId: String?,
        key: String,
        spd: Float,
        emo: String,
        ttsLang: String
    ): Boolean? {
        // The stream session rate is fixed at 16000 Hz, the same rate playBytes passes for
        // whole-clip audio.
        val rate = 16000
        // A null from here, or from the two other null returns below, makes speak fall back to
        // synthesizeAndPlay; true or false ends the call.
        val session = pcmPlayer.openStream(rate) ?: return null   // 无法开流 → 回退
        val buf = ByteArrayOutputStream()
        var played = false
        var truncated = false
        val done = CountDownLatch(1)
        var error: String? = null
        val startedAt = System.currentTimeMillis()
        val firstChunkAt = AtomicLong(0L)

        val stream = TtsClient(config).stream(
            text = text,
            voiceId = voiceId,
            speedOverride = spd,
            emotionOverride = emo,
            language = ttsLang,
            onChunk = { chunk ->
                if (session.write(chunk)) played = true
                synchronized(buf) {
                    // The cap is checked before each write, so the buffer can overshoot by up to
                    // one chunk: for example, 8,388,000 bytes plus a 4,096-byte chunk gives
                    // 8,392,096.
                    if (buf.size() < MAX_CACHE_BYTES) buf.write(chunk) else truncated = true
                }
                if (firstChunkAt.compareAndSet(0L, System.currentTimeMillis())) {
                    // compareAndSet succeeds only on the first chunk, so the first-packet latency
                    // is logged once.
                    AppState.log("TTS 流式首包 ${firstChunkAt.get() - startedAt}ms")
                }
            },
            onDone = { done.countDown() },
            onError = { err ->
                error = err
                done.countDown()
            }
        )
        if (stream == null) {
            session.close()   // 建连失败：释放播放器
            return null       // 建连失败：回退整段
        }
        // Published so stop() can cancel this connection while this thread waits below.
        activeStream = stream
        isSpeaking = true
        try {
            // 等流式结束（含网络），给足超时
            val timeoutSec = (text.length * 0.35).toLong().coerceIn(15, 180)
            if (!done.await(timeoutSec, TimeUnit.SECONDS)) {
                // On timeout the stream is cancelled and counted as a failure; whether fallback
                // happens then depends only on whether any chunk was already played.
                stream.cancel()
                error = "语音合成超时"
            }

            // 未写入任何音频（建连失败/鉴权/空响应）→ 返回 null 让上层整段回退
            if (!played) {
                // Nothing reached the device, so the session is closed here and the caller can
                // retry with whole-clip synthesis.
                session.close()
                AppState.log("TTS 流式未返回音频：${error ?: "空响应"}")
                return null
            }
            // 等播放真正放完再结束播报状态（写入只是喂给设备缓冲，设备内部还在播）
            val fullyPlayed = session.awaitEnd()
            session.close()

            val failed = error
            // Once audio has been heard, any error or interruption returns false rather than null,
            // so the reply is not synthesized and played a second time.
            if (!failed.isNullOrBlank() || !fullyPlayed) {
                // 流式中途失败或播放被打断：返回 false（终止，不回退整段）
                if (!failed.isNullOrBlank()) AppState.log("TTS 流式中途失败：$failed")
                return false
            }
            // 成功：落整段缓存供下次命中
            val pcm = synchronized(buf) { if (truncated) ByteArray(0) else buf.toByteArray() }
            // Only a fully successful stream that fit under the cap is cached; a failed write is
            // swallowed, so the call still reports success.
            if (pcm.isNotEmpty()) runCatching { File(cacheDir, "$key.pcm").writeBytes(pcm) }
            AppState.log("TTS 流式播报完成 ${System.currentTimeMillis() - startedAt}ms")
            return true
        } finally {
            // Runs on every exit after the stream connects, including the early null return, so
            // activeStream never points at a finished stream.
            activeStream = null
            isSpeaking = false
        }
    }

    /**
     * Synthesizes WAV bytes, caches them as .wav, then plays them; a null or empty result,
     * including a caught exception, returns false.
     */
    private fun synthesizeAndPlay(
        text: String,
        config: Config,
        voiceId: String?,
        key: String,
        spd: Float,
        emo: String,
        ttsLang: String
    ): Boolean {
        // catch Throwable：解码/网络任何异常都不能打崩进程，统一按合成失败处理
        val t0 = System.currentTimeMillis()
        val wav = try {
            TtsClient(config).synthesize(text, voiceId, spd, emo, ttsLang)
        } catch (e: Throwable) {
            AppState.log("TTS 合成异常：${e.message}"); null
        }
        return if (wav != null && wav.isNotEmpty()) {
            AppState.log("TTS 整段合成 ${System.currentTimeMillis() - t0}ms ${wav.size}B")
            // The cache is written before playback, so an interrupted playback still leaves a
            // reusable file.
            runCatching { File(cacheDir, "$key.wav").writeBytes(wav) }
            playBytes(wav)
        } else {
            AppState.log("TTS 合成失败")
            false
        }
    }

    private fun playBytes(wav: ByteArray): Boolean {
        // Both cached .pcm and .wav bytes pass through this conversion before playing at 16000 Hz.
        val pcm = WavUtil.to16kMono(wav)
        if (pcm.isEmpty()) { AppState.log("TTS 音频为空"); return false }
        isSpeaking = true
        return try { pcmPlayer.play(pcm, 16000) } finally { isSpeaking = false }
    }

    /**
     * Cancels any live stream and stops the player; isSpeaking is cleared here as well as in the
     * finally blocks.
     */
    fun stop() {
        activeStream?.cancel()
        activeStream = null
        pcmPlayer.stop()
        isSpeaking = false
    }

    fun shutdown() = stop()

    /**
     * Returns the count and total byte size of regular files; a directory that cannot be listed
     * yields 0 to 0.
     */
    fun cacheStats(): Pair<Int, Long> {
        val files = cacheDir.listFiles()?.filter { it.isFile }.orEmpty()
        return files.size to files.sumOf { it.length() }
    }

    fun clearCache() {
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    /** 命中缓存：.pcm 为流式整段 pcm；.wav 为整段 wav */
    private fun findCached(key: String): ByteArray? {
        // .pcm is tried before .wav. The return inside forEach leaves findCached directly, so a
        // read error on the first non-empty file yields null without trying the other.
        listOf("pcm", "wav").forEach { ext ->
            val f = File(cacheDir, "$key.$ext")
            if (f.exists() && f.length() > 0) return runCatching { f.readBytes() }.getOrNull()
        }
        return null
    }

    /** 缓存 key = 文本 + 音色 + 接口 + 模型 + 情绪 + 语言 + 语速 */
    private fun cacheKey(text: String, voiceId: String?, baseUrl: String, model: String, speed: Float, emotion: String, lang: String): String {
        // The tts3 prefix and pipe separators keep the fields apart in the hashed string, and
        // speed goes in as Float text, e.g. "1.0". The SHA-256 digest is rendered as 64 lowercase
        // hex characters.
        val raw = "tts3|$baseUrl|$model|${voiceId ?: ""}|$speed|$emotion|$lang|$text"
        val md = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return md.joinToString("") { "%02x".format(it) }
    }

    private fun extractPcm(wav: ByteArray): ByteArray {
        if (wav.size < 12) return wav
        val riff = String(wav, 0, 4, Charsets.US_ASCII)
        val wave = String(wav, 8, 4, Charsets.US_ASCII)
        if (riff != "RIFF" || wave != "WAVE") return wav
        var idx = 12
        while (idx + 8 <= wav.size) {
            val id = String(wav, idx, 4, Charsets.US_ASCII)
            val size = readIntLE(wav, idx + 4)
            val dataStart = idx + 8
            if (id == "data") {
                val end = minOf(dataStart + size, wav.size)
                return wav.copyOfRange(dataStart, end)
            }
            idx = dataStart + size + (size and 1)
        }
        return wav
    }

    private fun readIntLE(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or
            (b[off + 1].toInt() and 0xff shl 8) or
            (b[off + 2].toInt() and 0xff shl 16) or
            (b[off + 3].toInt() and 0xff shl 24)

    companion object {
        /** 流式结果落缓存的上限（8 MB） */
        private const val MAX_CACHE_BYTES = 8388608
    }
}
