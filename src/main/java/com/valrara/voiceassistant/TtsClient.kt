package com.valrara.voiceassistant

import android.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class TtsClient(private val config: Config) {
    private val client = OkHttpClient.Builder()
        .dns(OkHttpDns)
        .eventListenerFactory(OkHttpEvents.factory)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // 流式用的 WebSocket：读超时清零（长连接），用 ping 保活
    private val wsClient by lazy {
        client.newBuilder()
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    fun synthesize(
        text: String,
        voiceId: String? = null,
        speedOverride: Float? = null,
        emotionOverride: String? = null,
        language: String? = null,
    ): ByteArray? {
        val spoken = LiveVoice.prepare(text.trim())
        if (spoken.isBlank()) return null
        val key = config.ttsKey.trim()
        if (key.isBlank()) error("")

        val selectedVoice = voiceId?.trim()?.ifBlank { null }
            ?: config.ttsVoiceId.trim().ifBlank { null }
            ?: DEFAULT_VOICE
        val base = config.ttsBaseUrl.trim().ifBlank { DEFAULT_BASE }
        val configuredModel = config.ttsModel.trim().ifBlank { DEFAULT_MODEL }
        val isQwenVoice = selectedVoice in TtsVoices.QWEN_IDS
        val isCloned = VoiceCloneStore.isCloned(selectedVoice)
        // 克隆音色用其对应的 model 合成
        val effectiveModel = if (isCloned) VoiceCloneStore.modelOf(selectedVoice) else configuredModel
        // 克隆音色语速固定 1.0
        val speed = when {
            isCloned -> 1f
            speedOverride != null -> speedOverride
            else -> config.ttsSpeed
        }
        // 克隆音色不加朗读提示，其余按语言做朗读处理
        val performed = if (isCloned) spoken else LiveVoice.perform(spoken, effectiveModel, Languages.find(language).code)

        // 接口协议：openai-audio 走标准 /audio/speech；其余走 DashScope 系列
        var protocol = config.ttsProtocol
        if (protocol.isBlank()) {
            protocol = if (config.ttsBaseUrl.isNotBlank() &&
                !config.ttsBaseUrl.contains("dashscope", ignoreCase = true)
            ) "openai-audio" else "dashscope-qwen"
        }
        // 情绪：克隆音色一律不带情绪
        var emotion = if (isCloned) "" else (emotionOverride ?: config.ttsEmotion).trim()
        if (!isCloned && emotion.isBlank()) {
            emotion = if (effectiveModel.contains("speech-2.8", ignoreCase = true) || LiveVoice.isQwenAudio(effectiveModel)) LiveVoice.emotionFor(spoken) else ""
        }

        if (protocol == "openai-audio") {
            if (isCloned && !config.ttsClonePlayback) {
                throw IllegalStateException("当前语音服务不支持克隆音色")
            }

            val base = config.ttsBaseUrl.trim().ifBlank { DEFAULT_BASE }
            val openAiModel = (if (isCloned) effectiveModel.takeIf { it.isNotBlank() } else null)
                ?: config.ttsModel.trim()
            val supportedVoices = voiceCandidates()
            val dashScopeVoice = isQwenVoice ||
                selectedVoice.endsWith("", ignoreCase = true) ||
                selectedVoice.startsWith("long", ignoreCase = true)
            val usedVoiceId =
                if (!isCloned &&
                    !LiveVoice.isQwenAudio(openAiModel) &&
                    supportedVoices.isNotEmpty() &&
                    dashScopeVoice
                ) supportedVoices.first().also { fallback ->
                    AppState.log("$selectedVoice 不属于当前语音服务，自动切换为 $fallback")
                } else selectedVoice

            return requestOpenAiAudio(
                baseUrl = base,
                model = openAiModel,
                text = performed,
                voice = usedVoiceId,
                key = key,
                speed = speed,
                emotionOverride = emotion,
                language = language,
                isCloned = isCloned,
            ) ?: error("")
        }

        // 克隆音色：直接用克隆 model 合成（CosyVoice）
        if (isCloned) {
            if (!config.ttsClonePlayback) throw IllegalStateException("当前语音服务不支持克隆音色")
            val cloneModel = VoiceCloneStore.modelOf(selectedVoice)
            AppState.log("TTS 使用克隆音色：$selectedVoice$cloneModel")
            val audio = requestCosyVoice(
                base = DEFAULT_BASE,
                model = cloneModel,
                text = performed,
                voice = selectedVoice,
                key = key,
                speed = speed,
                instruction = null, // 不传情绪 instruction
            )
            if (audio == null || audio.isEmpty()) throw IllegalStateException("克隆音色 TTS 合成失败")
            return audio
        }

        // 需要情绪，或所选音色本身是 Qwen 音色时优先用 Qwen-TTS
        if (emotion.isNotBlank() || isQwenVoice) {
            val qwenVoice = if (isQwenVoice) selectedVoice else DEFAULT_QWEN_VOICE
            val qwenBase = if (base.contains("dashscope", ignoreCase = true)) base else DEFAULT_BASE
            try {
                requestQwen(qwenBase, performed, qwenVoice, key, speed, emotion, language)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        if (emotion.isNotBlank() && !isQwenVoice) {
                            AppState.log("情感语音使用 Qwen 音色 $qwenVoice")
                        }
                        return it
                    }
            } catch (e: Exception) {
                AppState.log("${e.message}")
            }
        }

        // Qwen 的 language_type
        val qLang = Languages.find(language).ttsType

        // 非中文：优先用 Qwen-TTS 直接按语种合成
        if (qLang != "Chinese" && !isCloned && protocol != "openai-audio") {
            val qv = if (isQwenVoice) selectedVoice else DEFAULT_QWEN_VOICE
            try {
                requestQwen(DEFAULT_BASE, performed, qv, key, speed, "", language)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { AppState.log("$qv / $qLang") ; return it }
            } catch (e: Exception) { AppState.log("${e.message}") }
        }

        // CosyVoice 兜底 / 中文常规路径
        val cosyVoice = if (isQwenVoice) DEFAULT_VOICE else selectedVoice
        if (isCloned) AppState.log("TTS 使用克隆音色：$cosyVoice")
        val looksCosyVoice = configuredModel.startsWith("qwen", ignoreCase = true) ||
            cosyVoice.contains("cosyvoice", ignoreCase = true) ||
            cosyVoice.endsWith("", ignoreCase = true)
        val configured = base to configuredModel
        val fallback = DEFAULT_BASE to DEFAULT_MODEL
        val candidates = if (looksCosyVoice) linkedSetOf(fallback, configured) else linkedSetOf(configured, fallback)

        var lastError: Exception? = null
        for ((b, m) in candidates) {
            try {
                val audio = requestCosyVoice(b, m, performed, cosyVoice, key, speed, null)
                if (audio != null && audio.isNotEmpty()) return audio
                lastError = IllegalStateException("")
            } catch (e: TtsHttpException) {
                lastError = e
                if (e.code == 400 || e.code == 404) {
                    AppState.log("$m${e.code}")
                } else throw e
            }
        }
        throw lastError ?: IllegalStateException("")
    }

    // MiniMax 情绪：只传 Emotions.SUPPORTED 中的情绪
    private fun minimaxEmotion(emotion: String): String {
        val e = Emotions.normalize(emotion)
        return if (e in Emotions.SUPPORTED) e else ""
    }

    // OpenAI 兼容 /audio/speech，返回音频字节
    private fun requestOpenAiAudio(
        baseUrl: String,
        model: String,
        text: String,
        voice: String,
        key: String,
        speed: Float,
        emotionOverride: String = "",
        language: String? = null,
        isCloned: Boolean = false,
    ): ByteArray? {
        val url = if (baseUrl.endsWith("/audio/speech")) baseUrl else baseUrl.trimEnd(*charArrayOf()) + "/audio/speech"

        // 语言匹配：选的语种与当前音色不同时，自动换成同语言音色。克隆音色不换
        val langOpt = Languages.find(language)
        val langBoost = langOpt.ttsType // language_boost + 自动选音色用（Chinese/English/...）
        val matchVoice: String? =
            if (isCloned || langBoost == "Chinese" || voice.startsWith(langBoost, ignoreCase = true)) null
            else voiceCandidates().firstOrNull { it.startsWith(langBoost, ignoreCase = true) }
        val effectiveVoice = matchVoice ?: voice
        if (matchVoice != null && matchVoice != voice) {
            AppState.log("$langBoost$voice$matchVoice")
        }

        // Qwen-Audio 音色有限制：跑 qwen 模型时只用它支持的音色，否则换备用
        val isQwenAudioModel = LiveVoice.isQwenAudio(model)
        val qaUsedVoice: String = if (!isQwenAudioModel) effectiveVoice
            else if (voice in QWEN_AUDIO_VOICES || VoiceCloneStore.isCloned(voice)) voice
            else DEFAULT_QWEN_AUDIO_VOICE
        if (isQwenAudioModel && qaUsedVoice != effectiveVoice) {
            AppState.log("Qwen-Audio 音色 $effectiveVoice 不适用，改用 $qaUsedVoice")
        }

        var includeLanguageBoost = langBoost != "Chinese"
        var usedVoice: String = if (isQwenAudioModel) qaUsedVoice else effectiveVoice

        fun callWith(formatField: String, useLang: Boolean, voiceId: String): Pair<Int, ByteArray> =
            requestOpenAiAudioCall(url, key, model, text, speed, isQwenAudioModel, isCloned, emotionOverride, langOpt, langBoost, formatField, useLang, voiceId)

        // 首选 response_format
        var (code, bytes) = callWith("response_format", includeLanguageBoost, usedVoice)
        var body = String(bytes, Charsets.UTF_8)

        // 音色无权限(2042) -> 换候选音色重试一次，并写回配置
        if (code == 400 && body.contains("2042")) {
            val fallback = voiceCandidates().firstOrNull { it != usedVoice }
            if (fallback != null) {
                AppState.log("$usedVoice 无权限（2042），改用 $fallback")
                usedVoice = fallback
                config.ttsVoiceId = fallback
                config.ttsVoiceName = fallback
                val r = callWith("response_format", includeLanguageBoost, usedVoice)
                code = r.first; bytes = r.second; body = String(bytes, Charsets.UTF_8)
            }
        }
        // 再降级：去掉 language_boost 重试
        if (code == 400 && includeLanguageBoost) {
            includeLanguageBoost = false
            val r = callWith("response_format", includeLanguageBoost, usedVoice)
            code = r.first; bytes = r.second; body = String(bytes, Charsets.UTF_8)
        }
        // 最后改用 format 字段重试
        if (code == 400) {
            val r = callWith("format", includeLanguageBoost, usedVoice)
            code = r.first; bytes = r.second; body = String(bytes, Charsets.UTF_8)
        }

        if (code !in 200..299) {
            if (body.contains("2042")) {
                throw IllegalStateException("当前音色不属于这个 MiniMax 账号：$usedVoice")
            }
            throw IllegalStateException("$code ${body.take(120)}")
        }
        return bytes.takeIf { it.isNotEmpty() }
    }

    private fun requestOpenAiAudioCall(
        url: String,
        key: String,
        model: String,
        text: String,
        speed: Float,
        isQwenAudioModel: Boolean,
        isCloned: Boolean,
        emotionOverride: String,
        langOpt: LanguageOption,
        langBoost: String,
        formatField: String,
        includeLanguageBoost: Boolean,
        voiceId: String,
    ): Pair<Int, ByteArray> {
        val obj = JSONObject()
        obj.put("model", model)
        obj.put("input", text.trim())
        obj.put("voice", voiceId)
        obj.put(formatField, "wav")
        if (speed != 1f) obj.put("speed", speed)
        // Qwen-Audio：情绪靠 instructions，其余参数放在 metadata
        if (isQwenAudioModel) {
            if (!isCloned) {
                val emo = emotionOverride.ifBlank { null } ?: config.ttsDefaultEmotion
                obj.put(
                    "instructions",
                    LiveVoice.qwenInstruction(emo, langOpt.code),
                )
            }
            obj.put(
                "metadata",
                JSONObject().apply {
                    put("sample_rate", 24000)
                    put("format", "wav")
                    put("pitch", 1.0)
                    put("volume", 50)
                    put("language_hints", JSONArray().put(langOpt.code))
                },
            )
        }
        // MiniMax（speech- 模型）：language_boost + audio_setting + voice_setting(emotion/pitch)，放在 metadata
        if (model.lowercase().startsWith("speech-")) {
            val meta = JSONObject()
            meta.put("output_format", "hex")
            if (!isCloned && includeLanguageBoost && langBoost != "Chinese") meta.put("language_boost", langBoost)
            meta.put(
                "audio_setting",
                JSONObject().apply {
                    put("format", "wav")
                    put("sample_rate", 24000)
                },
            )
            val emo = minimaxEmotion(emotionOverride).ifBlank { Emotions.normalize(config.ttsDefaultEmotion) }
            if (emo.isNotBlank() && !isCloned) {
                val pitch = when (emo) {
                    "angry" -> 1
                    "surprised" -> 2
                    "happy" -> 1
                    "sad" -> -2
                    "fearful" -> 1
                    "disgusted" -> -1
                    else -> 0
                }
                meta.put(
                    "voice_setting",
                    JSONObject().apply {
                        put("emotion", emo)
                        if (pitch != 0) put("pitch", pitch)
                    },
                )
            }
            obj.put("metadata", meta)
        }
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $key")
            .post(obj.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0) // 读原始字节，不转字符串
            return resp.code to bytes
        }
    }

    /** 流式合成（CosyVoice WebSocket）。不支持时返回 null */
    fun stream(
        text: String,
        voiceId: String? = null,
        speedOverride: Float? = null,
        emotionOverride: String? = null,
        language: String? = null,
        onChunk: (ByteArray) -> Unit,
        onDone: () -> Unit,
        onError: (String?) -> Unit,
    ): TtsStream? {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return null
        val key = config.ttsKey.trim()
        if (key.isBlank()) return null

        // openai-audio 协议不走流式，返回 null 由调用方回退
        var proto = config.ttsProtocol
        if (proto.isBlank()) proto = if (config.ttsBaseUrl.isNotBlank() &&
            !config.ttsBaseUrl.contains("dashscope", ignoreCase = true)
        ) "openai-audio" else "dashscope-qwen"
        if (proto == "openai-audio") return null
        if (!config.ttsStream) return null // 用户在 TTS 设置里关闭实时语音流后，统一走 HTTP 合成

        val selectedVoice = voiceId?.trim()?.ifBlank { null }
            ?: config.ttsVoiceId.trim().ifBlank { null }
            ?: DEFAULT_VOICE
        // cosyvoice-v3.5 克隆音色不走流式
        if (VoiceCloneStore.isCloned(selectedVoice) &&
            VoiceCloneStore.modelOf(selectedVoice).startsWith("cosyvoice-v3.5", ignoreCase = true)
        ) return null
        // Qwen 音色不走流式
        if (selectedVoice in TtsVoices.QWEN_IDS) return null

        // 情绪：非克隆音色带情绪时走回退
        val emotion = (emotionOverride ?: config.ttsEmotion).trim()
        if (emotion.isNotBlank() && !VoiceCloneStore.isCloned(selectedVoice)) return null

        // TTS 地址不是 dashscope 时走回退
        val base = config.ttsBaseUrl.trim()
        if (base.isNotBlank() && !base.contains("dashscope", ignoreCase = true)) return null
        // 语言代码不匹配且非克隆音色时走回退
        if (Languages.find(language).code != "" && !VoiceCloneStore.isCloned(selectedVoice)) return null

        val model = config.ttsModel.trim().ifBlank { DEFAULT_MODEL }.let {
            if (it.startsWith("qwen", ignoreCase = true)) DEFAULT_MODEL else it // 混入 Qwen-TTS 时走 CosyVoice
        }
        val taskId = UUID.randomUUID().toString()
        val done = AtomicBoolean(false)
        fun finish(error: String?) {
            if (done.compareAndSet(false, true)) {
                if (error.isNullOrBlank()) onDone() else onError(error)
            }
        }

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val run = JSONObject().apply {
                    put("header", JSONObject().apply {
                        put("action", "run-task")
                        put("task_id", taskId)
                        put("streaming", "duplex")
                    })
                    put("payload", JSONObject().apply {
                        put("task_group", "audio")
                        put("task", "")
                        put("function", "SpeechSynthesizer")
                        put("model", model)
                        put("parameters", JSONObject().apply {
                            put("text_type", "PlainText")
                            put("voice", selectedVoice)
                            put("format", "pcm")
                            put("sample_rate", 16000)
                            put("rate", speedOverride ?: config.ttsSpeed)
                        })
                        put("input", JSONObject())
                    })
                }
                webSocket.send(run.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val header = runCatching { JSONObject(text).optJSONObject("header") }.getOrNull() ?: return
                when (header.optString("event")) {
                    "task-started" -> {
                        webSocket.send(JSONObject().apply {
                            put("header", JSONObject().apply {
                                put("action", "continue-task")
                                put("task_id", taskId)
                                put("streaming", "duplex")
                            })
                            put("payload", JSONObject().apply {
                                put("input", JSONObject().put("text", trimmed))
                            })
                        }.toString())
                        webSocket.send(JSONObject().apply {
                            put("header", JSONObject().apply {
                                put("action", "finish-task")
                                put("task_id", taskId)
                                put("streaming", "duplex")
                            })
                            put("payload", JSONObject().apply { put("input", JSONObject()) })
                        }.toString())
                    }
                    "task-finished" -> finish(null)
                    "task-failed" -> {
                        val msg = header.optString("error_message").ifBlank {
                            header.optString("error_code").ifBlank { "语音合成失败" }
                        }
                        finish(msg)
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!done.get()) onChunk(bytes.toByteArray())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                finish(t.message ?: "语音合成连接中断")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                finish("语音合成连接中断")
            }
        }
        val request = Request.Builder()
            .url(WS_ENDPOINT)
            .header("Authorization", "Bearer $key")
            .build()
        return TtsStream(wsClient.newWebSocket(request, listener))
    }

    class TtsStream(private val socket: WebSocket) {
        fun cancel() {
            runCatching { socket.cancel() }
        }
    }

    private fun requestCosyVoice(
        base: String,
        model: String,
        text: String,
        voice: String,
        key: String,
        speed: Float,
        instruction: String? = null,
    ): ByteArray? {
        val payload = JSONObject().apply {
            put("model", model)
            put("input", JSONObject().apply { put("text", text) })
            put("parameters", JSONObject().apply {
                put("voice", voice)
                put("format", "wav")
                put("sample_rate", 16000)
                put("rate", speed)
                if (instruction != null && instruction.isNotBlank()) put("instruction", instruction)
            })
        }
        return postForAudio(base, model, endpoint(base), payload, key)
    }

    private fun requestQwen(
        base: String,
        text: String,
        voice: String,
        key: String,
        speed: Float,
        emotion: String,
        language: String? = null,
    ): ByteArray? {
        val payload = JSONObject().apply {
            put("model", QWEN_MODEL)
            put("input", JSONObject().apply {
                put("text", text)
                put("voice", voice)
                put("language_type", Languages.find(language).ttsType)
                if (emotion.isNotBlank()) put("instructions", emotionInstruction(emotion))
            })
            put("parameters", JSONObject().apply {
                put("format", "wav")
                put("sample_rate", 16000)
                put("speech_rate", speed)
            })
        }
        return postForAudio(base, QWEN_MODEL, qwenEndpoint(base), payload, key)
    }

    private fun postForAudio(
        base: String,
        label: String,
        url: String,
        payload: JSONObject,
        key: String,
    ): ByteArray? {
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $key")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        val start = System.currentTimeMillis()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            val cost = System.currentTimeMillis() - start
            AppState.log("$label ${resp.code} $cost")
            if (!resp.isSuccessful) throw TtsHttpException(resp.code, "${resp.code} ${body.take(180)}")
            val output = JSONObject(body).optJSONObject("output")
            val audio = output?.optJSONObject("audio") ?: error("")
            val audioUrl = audio.optString("url").trim()
            if (audioUrl.isNotBlank()) return download(audioUrl, base)
            val data = audio.optString("data").trim()
            if (data.isBlank()) return null
            return try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun emotionInstruction(emotion: String): String {
        return when (Emotions.normalize(emotion)) {
            "happy" -> "请用非常开心、热情、语气上扬的方式说。"
            "sad" -> "请用悲伤、低沉、缓慢的方式说。"
            "angry" -> "请用生气、强硬的语气说。"
            "fearful" -> "请用紧张、害怕、略带颤抖的语气说。"
            "disgusted" -> "请用嫌弃、不满、略带反感的语气说。"
            "surprised" -> "请用惊讶、上扬、意外的语气说。"
            "calm", "neutral" -> "请用自然、平静、放松的语气说。"
            else -> ""
        }
    }

    private fun voiceCandidates(): List<String> {
        val configured = config.ttsVoices.split(',')
        val catalog = VoiceCatalog.cached(config).map { it.voiceId }
        return (configured + catalog)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun download(url: String, base: String): ByteArray? {
        val finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else base.trimEnd(*charArrayOf()) + if (url.startsWith("/")) url else "/$url"
        val req = Request.Builder().url(finalUrl).get().build()
        val start = System.currentTimeMillis()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("${resp.code}")
            val bytes = resp.body?.bytes()
            AppState.log("${bytes?.size ?: 0}${System.currentTimeMillis() - start}")
            return bytes
        }
    }

    private fun endpoint(base: String): String {
        val b = base.trim().trimEnd()
        if (b.isBlank()) return "https://dashscope.aliyuncs.com/api/v1/services/audio/tts/SpeechSynthesizer"
        if (b.endsWith("/SpeechSynthesizer")) return b
        if (b.contains("/compatible-mode/")) return "https://dashscope.aliyuncs.com/api/v1/services/audio/tts/SpeechSynthesizer"
        return when {
            b.endsWith("/services/audio/tts") -> "$b/SpeechSynthesizer"
            b.endsWith("/api/v1") -> "$b/services/audio/tts/SpeechSynthesizer"
            else -> "$b/api/v1/services/audio/tts/SpeechSynthesizer"
        }
    }

    private fun qwenEndpoint(base: String): String {
        val b = base.trim().trimEnd()
        if (b.isBlank()) return "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"
        if (b.endsWith("/generation")) return b
        if (b.contains("/compatible-mode/")) return "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"
        return when {
            b.endsWith("/api/v1") -> "$b/services/aigc/multimodal-generation/generation"
            else -> "$b/api/v1/services/aigc/multimodal-generation/generation"
        }
    }

    private class TtsHttpException(
        val code: Int,
        message: String,
    ) : Exception(message)

    companion object {
        private val JSON = "application/json".toMediaType()
        private const val DEFAULT_BASE = "https://dashscope.aliyuncs.com"
        private const val DEFAULT_MODEL = "cosyvoice-v2"
        private const val QWEN_MODEL = "qwen3-tts-flash"
        private const val DEFAULT_VOICE = "longxiaochun_v2"
        private const val DEFAULT_QWEN_VOICE = "Cherry"
        private const val WS_ENDPOINT = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"

        // Qwen-Audio（/audio/speech）支持的音色
        private val QWEN_AUDIO_VOICES = setOf(
            "longanlingxin_v3.1", "xunanchuan_v3.1", "longanhuan_v3.1", "longanfengyue_v3.1",
        )
        private const val DEFAULT_QWEN_AUDIO_VOICE = "longanhuan_v3.1"
    }
}
