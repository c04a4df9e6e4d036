/*
 * Keeps voice catalogs for the speech engine and runs the voice-cloning calls, all through one
 * shared OkHttp client. fetch and createVoice post JSON to the DashScope voice-enrollment
 * endpoint. fetch lists the cloned voices; createVoice sends the recording inline as a base64 data
 * URI and hands each model attempt to createVoiceOnce, the primary model first and then the legacy
 * one. createViaNewApi instead uploads the raw WAV as multipart to a configurable backend. Every
 * call uses blocking execute(), so it must run off the Android main thread, and every failure
 * surfaces as a thrown exception.
 */
package com.valrara.voiceassistant

import android.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 通义 CosyVoice 音色：拉取已克隆列表、创建音色、内置音色清单。 */
object TtsVoices {

    /**
     * One selectable voice: the id sent to the service, a display label, and its model. Entries
     * built without a model get "cosyvoice-v2", which includes every entry in all three lists
     * below.
     */
    data class Option(
        val voiceId: String,
        val name: String,
        /** 该音色对应的模型 */
        val model: String = "cosyvoice-v2",
    )

    /** 内置音色（常用 8 个） */
    val BUILT_IN = listOf(
        Option("longxiaochun_v2", "内置 · 龙小淳（温柔女声）"),
        Option("longxiaocheng_v2", "内置 · 龙小诚（沉稳男声）"),
        Option("longxiaoxia_v2", "内置 · 龙小夏（知性女声）"),
        Option("longxiaowen_v2", "内置 · 龙小雯（甜美女声）"),
        Option("longxiaojing_v2", "内置 · 龙小婧（活泼女声）"),
        Option("longxiaoyu_v2", "内置 · 龙小宇（阳光男声）"),
        Option("longwan_v2", "内置 · 龙婉"),
        Option("longcheng_v2", "内置 · 龙橙"),
    )

    /** Qwen 内置音色。 */
    val QWEN = listOf(
        Option("Cherry", "Qwen · 芊悦（女声）"),
        Option("Serena", "Qwen · 苏瑶（女声）"),
        Option("Chelsie", "Qwen · 千雪（女声）"),
        Option("Vivian", "Qwen · 静姝（女声）"),
        Option("Ethan", "Qwen · 晨浩（男声）"),
    )

    /**
     * Voice ids from QWEN only, for a quick membership test; QWEN_AUDIO ids are not in it.
     */
    val QWEN_IDS: Set<String> = QWEN.map { it.voiceId }.toSet()

    // ---- 千问 ----
    /** 千问克隆模型 */
    const val QWEN_CLONE_MODEL = "qwen-audio-3.1-tts-flash"

    /** 千问音色 */
    val QWEN_AUDIO = listOf(
        Option("longanlingxin_v3.1", "千问 · 龙安灵心（女声）"),
        Option("longanhuan_v3.1", "千问 · 龙安欢（女声）"),
        Option("longanfengyue_v3.1", "千问 · 龙安风悦（女声）"),
        Option("xunanchuan_v3.1", "千问 · 许南川（男声）"),
    )

    /**
     * A single client serves all three network methods and resolves hosts through OkHttpDns;
     * connects time out after 15 s and reads after 60 s.
     */
    private val client = OkHttpClient.Builder().dns(OkHttpDns)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    private val JSON = "application/json".toMediaType()
    private const val ENDPOINT = "https://dashscope.aliyuncs.com/api/v1/services/audio/tts/customization"

    /** 主模型克隆失败时回退使用的克隆模型 */
    const val LEGACY_CLONE_MODEL = "cosyvoice-v2"
    private const val CLONE_TARGET_MODEL = "cosyvoice-v3.5-plus"

    fun fetch(apiKey: String): List<Option> {
        val key = apiKey.trim()
        // error() throws IllegalStateException, so a blank or whitespace-only key fails before any
        // request is sent.
        if (key.isBlank()) error("请先填写 TTS Key")
        val json = JSONObject().apply {
            put("model", "voice-enrollment")
            put("input", JSONObject().apply {
                put("action", "list_voice")
                // Only page 0 of up to 100 voices is requested, so any voices beyond the first 100
                // are not returned.
                put("page_size", 100)
                put("page_index", 0)
            })
        }
        client.newCall(
            Request.Builder().url(ENDPOINT).header("Authorization", "Bearer $key")
                .post(json.toString().toRequestBody(JSON)).build()
        ).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // On a non-2xx reply the message carries the HTTP code and at most 120 characters of
            // the body.
            if (!resp.isSuccessful) error("获取音色失败：HTTP ${resp.code} ${body.take(120)}")
            // A 2xx reply without output.voice_list gives an empty list rather than an error; a
            // body that is not JSON still throws.
            val arr = JSONObject(body).optJSONObject("output")?.optJSONArray("voice_list") ?: return emptyList()
            val list = mutableListOf<Option>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val vid = o.optString("voice_id").trim()
                val status = o.optString("status").trim()
                if (vid.isBlank()) continue
                // An entry is kept when its status is missing or equals OK in any letter case.
                if (status.isNotBlank() && !status.equals("OK", ignoreCase = true)) continue
                // The voice id doubles as the label, and the model is left at its default.
                list.add(Option(vid, vid))
            }
            return list
        }
    }

    /**
     * 9 × 1024 × 1024 = 9,437,184 bytes, the upper bound on the raw WAV.
     */
    private const val MAX_CLONE_BYTES = 9 * 1024 * 1024 // 9MB

    /**
     * base64 data URI 内联克隆。先用 cosyvoice-v3.5-plus（audio 字段）；失败则回退 cosyvoice-v2（url 字段）；
     * 两次都失败时抛出首次的错误。
     */
    fun createVoice(apiKey: String, prefix: String, wav: ByteArray, languageHint: String = "zh"): Option {
        val key = apiKey.trim()
        if (key.isBlank()) error("请先填写 TTS Key")
        // The accepted size runs from 16,000 bytes up to MAX_CLONE_BYTES, both bounds inclusive.
        if (wav.size < 16000) error("录音太短，请至少录制 8 秒")
        if (wav.size > MAX_CLONE_BYTES) error("录音太长，请控制在 30 秒内")
        // NO_WRAP keeps the base64 text on one line, so the data URI has no embedded newlines.
        val dataUri = "data:audio/wav;base64," + Base64.encodeToString(wav, Base64.NO_WRAP)
        val primary =
            runCatching { createVoiceOnce(key, prefix, dataUri, languageHint, CLONE_TARGET_MODEL, useAudioField = true) }
        if (primary.isSuccess) return primary.getOrThrow()
        val primaryError = primary.exceptionOrNull()
        val legacy =
            runCatching { createVoiceOnce(key, prefix, dataUri, languageHint, LEGACY_CLONE_MODEL, useAudioField = false) }
        if (legacy.isSuccess) return legacy.getOrThrow()
        // When both models fail, the caller sees the primary model's exception and the legacy one
        // is dropped.
        throw primaryError ?: legacy.exceptionOrNull() ?: IllegalStateException("克隆失败")
    }

    private fun createVoiceOnce(
        key: String,
        prefix: String,
        dataUri: String,
        languageHint: String,
        targetModel: String,
        useAudioField: Boolean,
    ): Option {
        // Builds one request body: useAudio decides whether the data URI goes under "audio" or
        // "url", and maxAudioLen adds a 30-second prompt limit plus preprocessing.
        fun payload(useAudio: Boolean, maxAudioLen: Boolean) = JSONObject().apply {
            put("model", "voice-enrollment")
            put("input", JSONObject().apply {
                put("action", "create_voice")
                put("target_model", targetModel)
                put("prefix", prefix)
                put(if (useAudio) "audio" else "url", dataUri)
                put("language_hints", JSONArray().put(languageHint))
                if (maxAudioLen) {
                    put("max_prompt_audio_length", 30)
                    put("enable_preprocess", true)
                }
            })
        }
        // "cosyvoice-v3.5-plus" matches the prefix, so it gets three tries, from the full audio
        // form down to a bare url form. "cosyvoice-v2" gets one try with the caller's field and no
        // extras, which from createVoice is url.
        val attempts: List<Pair<Boolean, Boolean>> = when {
            // v3.5：先 audio+完整参数，回退 audio 最简，再回退 url 最简
            targetModel.startsWith("cosyvoice-v3.5", ignoreCase = true) ->
                listOf(true to true, true to false, false to false)
            else -> listOf(useAudioField to false)
        }
        var lastCode = 0
        var lastBody = ""
        for ((useAudio, maxAudioLen) in attempts) {
            client.newCall(
                Request.Builder().url(ENDPOINT).header("Authorization", "Bearer $key")
                    .post(payload(useAudio, maxAudioLen).toString().toRequestBody(JSON)).build()
            ).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A 2xx reply with a blank voice_id throws at once and skips the remaining
                // attempts.
                if (resp.isSuccessful) {
                    val vid = JSONObject(body).optJSONObject("output")?.optString("voice_id")?.trim().orEmpty()
                    if (vid.isBlank()) error("克隆失败：${body.take(200)}")
                    // The returned label is the prefix the caller passed, tagged with the model
                    // that accepted the clone.
                    return Option(vid, prefix, targetModel)
                }
                // The last failure is remembered so the error after the loop can report it.
                lastCode = resp.code
                lastBody = body
                // 仅 400/404 时试下一种 payload；401/429 等直接报错
                if (resp.code != 400 && resp.code != 404) {
                    // runCatching covers bodies that are not JSON, and the message then falls back
                    // to at most 160 characters of raw text.
                    val msg = runCatching { JSONObject(body).optString("message") }.getOrDefault("")
                    error("克隆失败（$targetModel）：HTTP ${resp.code} ${msg.ifBlank { body.take(160) }}")
                }
            }
        }
        // This point is reached only when every attempt got 400 or 404.
        val msg = runCatching { JSONObject(lastBody).optString("message") }.getOrDefault("")
        error("克隆失败（$targetModel）：HTTP $lastCode ${msg.ifBlank { lastBody.take(160) }}")
    }

    // ---- 后台克隆接口 ----

    /**
     * 以 multipart 上传录音到后台 /audio/voices 接口克隆音色。
     * @param baseUrl 后台地址（未以 /audio/voices 结尾时自动补上）；@param key 接口密钥；
     * @param name 展示名；@param wav 录音；@param model 模型（为空时用 speech-2.8-hd）；@param language 语言（为空时用 zh）。
     */
    fun createViaNewApi(
        baseUrl: String,
        key: String,
        name: String,
        wav: ByteArray,
        model: String,
        language: String = "zh",
    ): Option {
        val k = key.trim()
        if (k.isBlank()) error("请先填写 TTS Key")
        if (wav.isEmpty()) error("录音为空")
        val root = baseUrl.trim().trimEnd('/')
        if (root.isBlank()) error("后台未配置克隆接口地址")
        val url = if (root.endsWith("/audio/voices")) root else "$root/audio/voices"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("name", name)
            .addFormDataPart("model", model.ifBlank { "speech-2.8-hd" })
            .addFormDataPart("language", language.ifBlank { "zh" })
            .addFormDataPart("file", "clone.wav", wav.toRequestBody("audio/wav".toMediaType()))
            .build()
        client.newCall(
            Request.Builder().url(url).header("Authorization", "Bearer $k").post(body).build()
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                error("克隆失败：HTTP ${resp.code} ${msg.ifBlank { text.take(160) }}")
            }
            val reply = JSONObject(text)
            // The reply's fields may sit inside a "data" object or at the top level; both shapes
            // are read the same way.
            val obj = reply.optJSONObject("data") ?: reply
            val vid = obj.optString("voice_id").trim()
            if (vid.isBlank()) error("克隆失败：${text.take(200)}")
            // The server's name wins when it is present, and the model falls back to the same
            // default that was sent in the request.
            return Option(vid, obj.optString("name").ifBlank { name }, model.ifBlank { "speech-2.8-hd" })
        }
    }

}
