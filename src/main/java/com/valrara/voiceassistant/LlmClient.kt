package com.valrara.voiceassistant

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class LlmClient(
    private val config: Config
) {
    private val client = OkHttpClient.Builder()
        .dns(OkHttpDns)
        .eventListenerFactory(OkHttpEvents.factory)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Translation uses tighter timeouts so it either returns fast or fails quietly.
    private val quickClient by lazy {
        client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    fun generate(systemPrompt: String, userPrompt: String): List<String>? {
        val content = complete(systemPrompt, userPrompt, maxTokens = 500) ?: return null
        return parseSuggestions(content)
    }

    // Rewrite a line of spoken host-read. level selects the depth: 1 and 3 have their own
    // instructions, anything else is a medium rewrite. The output is still meant to be read
    // aloud by the host, so it must stay conversational.
    fun rewrite(text: String, level: Int, language: String? = null, personaPrompt: String? = null): String? {
        val langCode = Languages.find(language ?: config.mainHost().language).code
        val depth = when (level) {
            1 -> ""
            3 -> "深度改写：重新组织句式和开场，保留全部卖点和信息"
            else -> "中度改写：换说法、换句式，保留核心卖点"
        }
        val system = buildString {
            append("你是直播口播改写助手。把给定文案改写成主播可以直接念的口播。")
            append("像主播随口说出来的话，不要广告文案、不要播音稿；禁止“首先/其次/最后/综上所述/这款产品/建议您”。")
            append("口语化、短句；不夸大、不使用极限词；不新增原文没有的承诺。")
            append("只输出改写后的文本，不要引号、不要解释，不超过 80 个字符。")
            append("\n").append(Languages.directive(langCode))
            val bw = config.bannedWordList
            if (bw.isNotEmpty()) {
                append("不要出现这些词：")
                append(bw.joinToString(""))
                append("")
            }
        }
        val user = buildString {
            append("")
            append((personaPrompt ?: config.mainHost().personaPrompt).ifBlank { "" })
            append("")
            append(text)
            append("")
            append(depth)
        }
        val content = complete(system, user, maxTokens = 220) ?: return null
        return content.lines().map { it.trim().trim(*charArrayOf()) }
            .firstOrNull { it.isNotBlank() }
    }

    // Translate one line into the given language (or the main host's language). Uses the quick
    // client and returns null on timeout or failure. Results are cached per (language, text).
    fun translate(text: String, language: String? = null): String? {
        val lang = Languages.find(language ?: config.mainHost().language)
        if (lang.code == "") return text
        val cacheKey = lang.code + "|" + text.trim()
        synchronized(translationCache) { translationCache[cacheKey] }?.let { return it }
        val system = if (lang.code == "") {
            "你是一名专业直播口播翻译。把用户给出的原文翻译成自然的日语口播，必须使用日语汉字、平假名和片假名，不能保留简体中文句子，不能中日混写；只输出日语译文，不要解释、不要引号；数字、价格、优惠、联系方式原样保留；口语化、简短。"
        } else {
            "你是一名专业直播口播翻译助手。把用户给出的原文翻译成 ${lang.nativeName}，只输出译文，不要解释、不要引号、不要保留原文；数字、价格、优惠、联系方式原样保留；口语化、简短。"
        }
        val out = complete(system, text, maxTokens = maxOf(180, text.length * 3), http = quickClient) ?: return null
        val result = out.lines().firstOrNull { it.isNotBlank() }?.trim()?.trim(*charArrayOf()) ?: return null
        if (result.isBlank()) return null
        synchronized(translationCache) {
            translationCache[cacheKey] = result
            if (translationCache.size > 200) translationCache.keys.firstOrNull()?.let { translationCache.remove(it) }
        }
        return result
    }

    // Splits a long knowledge text into ordered chunks of about 320 characters and picks one by
    // index, so successive segments read different parts. Returns null for short knowledge
    // texts; callers then use the knowledge text itself.
    private fun knowledgeFocus(stageIndex: Int): String? {
        val knowledge = config.knowledge.trim()
        if (knowledge.length < 600) return null
        val sentences = knowledge.split(Regex("")).map { it.trim() }.filter { it.isNotEmpty() }
        val chunks = mutableListOf<String>()
        val cur = StringBuilder()
        for (s in sentences) {
            if (cur.isNotEmpty() && cur.length + s.length > 320) { chunks.add(cur.toString()); cur.clear() }
            cur.append(s)
            if (cur.length >= 320) { chunks.add(cur.toString()); cur.clear() }
        }
        if (cur.isNotBlank()) chunks.add(cur.toString())
        if (chunks.size <= 1) return knowledge.take(1200)
        val idx = ((stageIndex % chunks.size) + chunks.size) % chunks.size
        return chunks[idx]
    }

    // Generate one auto-broadcast line from the knowledge base. Returns the text to speak, or
    // null and a failure reason for the log. stageIndex picks the stage prompt; knowledgeIndex
    // picks which chunk of the knowledge text this segment reads.
    fun generateAutoSegment(
        stageIndex: Int,
        maxChars: Int,
        recent: List<String>,
        knowledgeIndex: Int = stageIndex,
        language: String? = null,
        personaPrompt: String? = null,
    ): Pair<String?, String?> {
        val langCode = Languages.find(language ?: config.mainHost().language).code
        val knowledge = config.knowledge.trim()
        if (knowledge.isBlank()) return null to "当前知识库为空，自动播报已暂停"
        if (config.llmKey.isBlank()) return null to ""
        val stage = autoStages[stageIndex.coerceIn(0, autoStages.lastIndex)]
        val focus = knowledgeFocus(knowledgeIndex)
        val system = buildString {
            append("你正在做语音直播，观众是在“听”，不是在看文章。\n")
            append("说话方式：口语短句；像真人开口，有停顿、语气词和自然衔接；可以反问、互动。\n")
            append("禁止书面语和套路开头：首先、其次、最后、接下来、综上所述、这款产品、今天给大家介绍。\n")
            append("每一句只讲一个具体信息点；不要照读知识库原句；不要重复最近说过的内容。\n")
            append("")
            append((personaPrompt ?: config.mainHost().personaPrompt).ifBlank { "亲切自然、口语化。" })
            append("\n本场主题（只作背景，不要照读）：")
            append(knowledge.take(200)).append("\n")
            if (focus != null) {
                append("本轮只讲这个知识片段里的具体信息（用你自己的话讲，不要逐句复述、不要编造）：\n")
                append(focus).append("\n")
            } else {
                append("本场直播知识库（只使用这里的信息，不要编造商品、价格、库存）：\n")
                append(knowledge.take(3000)).append("\n")
            }
            append("")
            append(stage)
            if (recent.isNotEmpty()) {
                append("\n最近已经说过（换新的信息点，不要重复）：\n")
                append(recent.takeLast(8).joinToString("\n"))
            }
            append("\n要求：只输出一句可以直接念的口播，不超过 ").append(maxChars.coerceIn(20, 300)).append(" 个字符；不要编号、不要解释、不要 Markdown。")
            append("\n").append(Languages.directive(langCode))
        }
        val content = complete(system, "请开始当前环节的口播。", maxTokens = maxOf(120, maxChars * 2))
            ?: return null to "自动播报生成失败"
        val line = content.lines().firstOrNull { it.isNotBlank() }?.trim()?.trim(*charArrayOf())
        if (line.isNullOrBlank()) return null to "自动播报生成结果为空"
        return line to null
    }

    fun generateHostDialogue(
        hosts: List<HostProfile>,
        stageIndex: Int,
        maxChars: Int,
        recent: List<String>,
        question: String? = null,
        questionAuthor: String? = null,
        knowledgeIndex: Int = stageIndex
    ): Pair<List<HostLine>?, String?> {
        val knowledge = config.knowledge.trim()
        if (knowledge.isBlank()) return null to "当前知识库为空，自动播报已暂停"
        if (config.llmKey.isBlank()) return null to ""
        val enabled = hosts.filter { it.enabled || it.role == "MAIN" }
        val main = enabled.firstOrNull { it.role == "MAIN" } ?: enabled.first()
        val hasQuestion = !question.isNullOrBlank()
        val stage = if (hasQuestion) "回答观众问题：一位副播先播报问题，主播回答，其他主播可以补一句反应。"
        else autoStages[stageIndex.coerceIn(0, autoStages.lastIndex)]
        val focus = knowledgeFocus(knowledgeIndex)
        val extraTurns = enabled.count { it.role != "MAIN" && it.talkativeness == "HIGH" }
        val minTurns = if (hasQuestion) 2 else enabled.size
        val targetTurns = if (hasQuestion) 4 else (enabled.size + extraTurns).coerceIn(2, 8)
        val system = buildString {
            append("你在给一场实时语音直播写多人对话，不是写文章，也不是轮流念稿。\n")
            append("")
            enabled.forEach { h ->
                append("").append(h.id).append("")
                append(HostRoles.label(h.role)).append("")
                append(h.displayName).append("")
                append(h.personaPrompt.ifBlank { "" })
                val hl = Languages.find(h.language)
                append("").append(hl.label)
                if (hl.code != "") append("").append(hl.nativeName).append("，不能输出中文）")
                if (h.role != "MAIN") {
                    append("")
                    append(when (h.talkativeness) {
                        "" -> ""
                        "HIGH" -> ""
                        else -> ""
                    })
                }
                append("\n")
            }
            append("本场主题（只作背景，不要照读）：")
            append(knowledge.take(200)).append("\n")
            if (focus != null) {
                append("本轮只讲这个知识片段里的具体信息（用你自己的话讲，不要逐句复述、不要编造）：\n")
                append(focus).append("\n")
            } else {
                append("本场知识库（只使用这里的信息，不要编造商品、价格、库存）：\n")
                append(knowledge.take(3000)).append("\n")
            }
            append("").append(stage).append("\n")
            if (hasQuestion) append("").apply {
                if (!questionAuthor.isNullOrBlank()) append(questionAuthor).append("")
                append(question ?: "").append("\n")
            }
            else append("没有弹幕，围绕当前环节自然聊天。\n")
            if (recent.isNotEmpty()) {
                append("最近说过（换新的信息点，不要重复）：\n")
                append(recent.takeLast(8).joinToString("\n")).append("\n")
            }
            append("说话方式：口语短句，有停顿、语气词和互动；互相追问、补充、接梗，不要轮流念稿。\n")
            append("禁止书面语和套路开头：首先、其次、最后、接下来、综上所述、这款产品、今天给大家介绍。\n")
            append("每句只讲一个具体信息点；不要照读知识库；不要重复最近说过的内容。\n")
            if (!hasQuestion) append("本次必须让这些角色每人至少说 1 句：")
                .append(enabled.joinToString("") { it.displayName + "" + it.id + ")" })
                .append("。话多程度只决定额外插话，不允许任何一个启用主播整段不说。\n")
            else append("")
            append("每个角色一次说 1～2 句连贯的话，不要每一句都换人。")
            append('\n')
            append("").append(minTurns).append("").append(targetTurns)
            append(" 句；每句不超过 ")
            append(maxChars.coerceIn(20, 300)).append("")
            append("")
            append("不同角色可以说不同语言，不要为了统一而改成中文或英语；")
            append("外语角色只输出该外语。\n")
            append("只输出 JSON 数组，不要 Markdown、不要解释：\n")
            append("[{\"speaker\":\"角色id\",\"text\":\"台词\"}]\n")
        }
        val content = complete(system, "请生成当前这段对话。", maxTokens = maxOf(800, targetTurns * 180))
            ?: return null to "多主播播报生成失败"
        return try {
            var lines = parseHostLines(enabled, main, targetTurns, content)
            if (lines.isEmpty()) return null to "多主播播报为空"
            val missing = enabled.filter { profile -> lines.none { it.hostId == profile.id } }
            // Without a viewer question every enabled host must speak; ask once more for the silent ones.
            if (!hasQuestion && missing.isNotEmpty()) {
                AppState.log("本轮缺少主播台词，尝试补齐：${missing.joinToString("") { it.displayName }}")
                val repairSystem = buildString {
                    append("这是同一段直播对话的补充，不要重复已有台词。\n")
                    append("已有对话：\n")
                    lines.forEach { line ->
                        val name = enabled.firstOrNull { it.id == line.hostId }?.displayName ?: main.displayName
                        append(name).append("").append(line.text).append("\n")
                    }
                    append("请只为这些还没说话的角色各补一句自然接话：")
                    append(missing.joinToString("") { it.displayName + "" + it.id + ")" })
                    append("。每句不超过 ").append(maxChars.coerceIn(20, 300)).append(" 字；口语、简短，只输出 JSON 数组。\n")
                    append("补台词必须使用该角色自己的播报语言：")
                    append(missing.joinToString("") {
                        "${it.displayName}=${Languages.find(it.language).label}"
                    })
                    append("")
                    append("[{\"speaker\":\"角色id\",\"text\":\"台词\"}]\n")
                }
                val repaired = complete(
                    repairSystem,
                    "请补充这些角色的台词。",
                    maxTokens = maxOf(320, missing.size * 140)
                )
                if (repaired != null) {
                    // A malformed repair reply adds nothing and keeps the first dialogue.
                    lines = lines + runCatching { parseHostLines(enabled, main, targetTurns, repaired) }.getOrDefault(emptyList())
                        .filter { incoming ->
                            missing.any { it.id == incoming.hostId } &&
                                lines.none { it.hostId == incoming.hostId }
                        }
                }
                val stillMissing = enabled.filter { profile -> lines.none { it.hostId == profile.id } }
                if (stillMissing.isNotEmpty()) {
                    AppState.log("仍未生成台词的主播：${stillMissing.joinToString("") { it.displayName }}")
                }
            }
            // Consecutive lines from the same host are merged into one turn.
            val merged = mutableListOf<HostLine>()
            for (line in lines) {
                val previous = merged.lastOrNull()
                if (previous != null && previous.hostId == line.hostId) {
                    merged[merged.lastIndex] = HostLine(
                        previous.hostId,
                        previous.text.trimEnd(*charArrayOf()) + "" + line.text
                    )
                } else {
                    merged.add(line)
                }
            }
            merged to null
        } catch (e: Exception) {
            null to "多主播播报解析失败：${e.message}"
        }
    }

    private fun parseHostLines(
        enabled: List<HostProfile>,
        main: HostProfile,
        maxTurns: Int,
        raw: String
    ): List<HostLine> {
        val start = raw.indexOf('[')
        val end = raw.lastIndexOf(']')
        if (start < 0 || end <= start) return emptyList()
        val arr = JSONArray(raw.substring(start, end + 1))
        val result = mutableListOf<HostLine>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val speakerToken = o.optString("speaker")
            val text = o.optString("text").trim().trim(*charArrayOf())
            if (text.isBlank()) continue
            val host = enabled.firstOrNull { it.id == speakerToken }
                ?: enabled.firstOrNull { speakerToken.equals(it.role, ignoreCase = true) }
                ?: main
            result.add(HostLine(host.id, text))
            if (result.size >= maxTurns) break
        }
        return result
    }

    fun test(): Boolean {
        val out = complete("你是连通性测试助手。", "", maxTokens = 10)
        return !out.isNullOrBlank()
    }

    // Single non-streaming call. Returns the message content, or null on any failure.
    private fun complete(systemPrompt: String, userPrompt: String, maxTokens: Int, http: OkHttpClient = client): String? {
        val key = config.llmKey.trim()
        if (key.isBlank()) {
            AppState.log("")
            return null
        }
        val body = JSONObject().apply {
            put("model", config.llmModel.trim().ifBlank { DEFAULT_MODEL })
            put("temperature", 0.7)
            put("max_tokens", maxTokens)
            put("enable_thinking", false)
            put("messages", JSONArray().apply {
                put(JSONObject().put("role", "system").put("content", systemPrompt))
                put(JSONObject().put("role", "user").put("content", userPrompt))
            })
        }

        val start = System.currentTimeMillis()
        var (code, raw) = send(body, key, http)
        if (code == 400 && raw.contains("enable_thinking", ignoreCase = true)) {
            AppState.log("LLM 接口不接受 enable_thinking，去掉该参数重试")
            body.remove("enable_thinking")
            val retry = send(body, key, http)
            code = retry.first
            raw = retry.second
        }
        if (code !in 200..299) {
            AppState.log("" + code + " " + raw.take(200))
            return null
        }
        return try {
            val root = JSONObject(raw)
            val choices = root.optJSONArray("choices")
            val message = choices?.optJSONObject(0)?.optJSONObject("message")
            val content = message?.optString("content").orEmpty()
            val thinking = message?.optString("reasoning_content").orEmpty()
            val ms = System.currentTimeMillis() - start
            if (thinking.isNotBlank()) {
                AppState.log("" + ms + "" + thinking.length + "")
            } else {
                AppState.log("" + ms + "")
            }
            content.trim().ifBlank { null }
        } catch (e: Exception) {
            AppState.log("" + e.message)
            null
        }
    }

    private fun send(body: JSONObject, key: String, http: OkHttpClient = client): Pair<Int, String> {
        val request = Request.Builder()
            .url(endpoint())
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody(JSON))
            .build()
        return try {
            http.newCall(request).execute().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            AppState.log("" + e.message)
            0 to ""
        }
    }

    private fun endpoint(): String {
        val base = config.llmBaseUrl.trim()
        if (base.isBlank()) return DEFAULT_ENDPOINT
        if (base.endsWith("/chat/completions")) return base
        return base.trimEnd(*charArrayOf()) + "/chat/completions"
    }

    private fun cleanReply(raw: String): String {
        return raw
            .replace("```", "")
            .replace("`", "")
            .replace(Regex("https?://[^ ]+"), "")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
            .trim(*charArrayOf())
    }

    // Prefer a JSON array of strings; fall back to splitting plain lines.
    private fun parseSuggestions(content: String): List<String>? {
        val trimmed = content.trim()
        if (trimmed.startsWith("[")) {
            try {
                val arr = JSONArray(trimmed)
                val items = (0 until arr.length()).mapNotNull { i ->
                    cleanReply(arr.optString(i, "")).takeIf { it.isNotBlank() }
                }
                if (items.isNotEmpty()) return items.take(3)
            } catch (_: Exception) {
                // fall through to line parsing
            }
        }
        return trimmed.lines()
            .map { it.trim() }
            .map { it.removePrefix("-").removePrefix("*").removePrefix("").trim() }
            .map { it.replace(Regex(""), "").trim() }
            .map { it.trim(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .filter { it.length in 2..120 }
            .take(3)
            .ifEmpty { null }
    }

    companion object {
        private const val DEFAULT_ENDPOINT = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
        private const val DEFAULT_MODEL = "qwen3.7-flash"
        private val JSON = "application/json".toMediaType()
        // Translations keyed by (target language, trimmed text); bounded to 200 entries,
        // dropping the oldest.
        private val translationCache = LinkedHashMap<String, String>()
    }

    private val autoStages = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )
}
