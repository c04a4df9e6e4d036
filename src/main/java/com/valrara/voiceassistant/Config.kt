/*
 * Keeps the assistant's settings in one private SharedPreferences file, exposing each value as a
 * typed property that reads storage on every access and usually writes with apply(). Hosts,
 * personas, knowledge bases and broadcast scripts are stored as JSON array strings. They are
 * parsed again on each read. When their collection key is blank, they are seeded from single-value
 * keys and saved, so a getter can itself write. Reading hosts with an empty store pulls in
 * activePersona and the TTS voice fields, which may seed the persona list first. Nothing is
 * cached, so two reads in a row can differ if another writer runs between them.
 */
package com.valrara.voiceassistant

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor needs a Context. The init block sits below prefs and appContext, so both exist
 * before it runs. It calls OkHttpDns.init and removes backend_password on every construction, not
 * only the first.
 */
class Config(context: Context) {
    /**
     * The versioned key names are part of the stored format. If one is renamed, the old data is no
     * longer found, and the reader treats the key as blank and seeds again.
     */
    companion object {
        // 知识库集合 / 人设集合 / 文稿列表的存储键
        private const val KEY_KNOWLEDGE = "knowledge_bases_v1"
        private const val KEY_PERSONAS = "persona_list_v2"
        private const val KEY_SCRIPTS = "broadcast_scripts_v2"
    }

    /**
     * Every property and list shares this one file, named "voice". Most writes use apply(), so
     * they are asynchronous, but a getter in the same process sees the new value at once.
     */
    private val prefs = context.getSharedPreferences("voice", Context.MODE_PRIVATE)

    private val appContext = context.applicationContext
    /**
     * runCatching turns a failed package lookup or a null versionName into an empty string.
     */
    val appVersionName: String get() = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty() }.getOrDefault("")
    /**
     * On SDK 28 and above, longVersionCode is cut down to Int. Below that, the deprecated
     * versionCode is used. Any failure yields 0.
     */
    val appVersionCode: Int get() = runCatching { val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0); if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode }.getOrDefault(0)

    /**
     * Falls back to the local default only when the key is absent. The setter stores any string
     * without checking it.
     */
    var wsUrl: String get() = prefs.getString("ws_url", "ws://127.0.0.1:8889") ?: ""; set(v) = prefs.edit().putString("ws_url", v).apply()
    // 初始化 DNS，并清掉旧版本保存的后台密码
    init { OkHttpDns.init(context); prefs.edit().remove("backend_password").apply() }
    // LLM / TTS 密钥：新键为空时依次回退到旧的 ai_key 与各自的旧键
    var llmKey: String
        get() {
            // Resolution order: llm_key_v2, then ai_key, then llm_key. For example, if v2 is blank
            // and ai_key is "abc", the result is "abc". The setter writes only v2, so storing a
            // blank value lets the older keys show through again.
            val current = prefs.getString("llm_key_v2", "") ?: ""
            if (current.isNotBlank()) return current
            val legacy = prefs.getString("ai_key", "").orEmpty().ifBlank {
                prefs.getString("llm_key", "").orEmpty()
            }
            return legacy
        }
        set(v) = prefs.edit().putString("llm_key_v2", v).apply()
    /**
     * Same resolution as llmKey, with tts_key_v2 and tts_key. Both keys share the ai_key fallback,
     * so one stored ai_key serves both until a v2 value is set.
     */
    var ttsKey: String
        get() {
            val current = prefs.getString("tts_key_v2", "") ?: ""
            if (current.isNotBlank()) return current
            val legacy = prefs.getString("ai_key", "").orEmpty().ifBlank {
                prefs.getString("tts_key", "").orEmpty()
            }
            return legacy
        }
        set(v) = prefs.edit().putString("tts_key_v2", v).apply()

    // --- 分身/主播配置 ---
    var hostsServerVersion: Int get() = prefs.getInt("hosts_server_version", 0); set(v) = prefs.edit().putInt("hosts_server_version", v).apply()

    /**
     * Never empty. A non-empty parse result is returned as is. A blank, malformed or empty store
     * is replaced by one seeded MAIN host, which is then saved.
     */
    val hosts: List<HostProfile>
        get() {
            val raw = prefs.getString("host_list_v1", "").orEmpty()
            // Parse errors are swallowed, and an empty list is treated like a failure, so both
            // fall through to seeding.
            if (raw.isNotBlank()) runCatching { parseHosts(raw) }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let { return it }
            // Seeding reads activePersona, which may itself seed the persona list. It also reads
            // the current ttsVoiceId, ttsVoiceName, ttsSpeed and ttsEmotion, and the language from
            // reply_language.
            val migrated = listOf(HostProfile(role = "MAIN", order = 0, displayName = activePersona.name, personaPrompt = activePersona.prompt, voiceId = ttsVoiceId, voiceName = ttsVoiceName, speed = ttsSpeed, emotion = ttsEmotion, language = legacyLanguageCode(), enabled = true))
            // Saving makes later reads take the parse path instead of seeding again.
            saveHosts(migrated); return migrated
        }

    /**
     * Writes the same fields as saveHosts, sorted by order. speed is widened to Double so that
     * parseHosts can read it back with optDouble.
     */
    fun hostsJson(): JSONArray = JSONArray().also { arr -> hosts.sortedBy { it.order }.forEach { h -> arr.put(JSONObject().apply { put("id", h.id); put("role", h.role); put("order", h.order); put("displayName", h.displayName); put("personaPrompt", h.personaPrompt); put("voiceId", h.voiceId); put("voiceName", h.voiceName); put("speed", h.speed.toDouble()); put("emotion", h.emotion); put("language", h.language); put("talkativeness", h.talkativeness); put("enabled", h.enabled) }) } }

    /**
     * Round-trips through a string so that incoming data gets the same defaults and language
     * normalisation as stored data. An array with no object entries leaves the saved hosts
     * unchanged.
     */
    fun applyHostsJson(array: JSONArray) { val list = parseHosts(array.toString()); if (list.isNotEmpty()) saveHosts(list) }

    /**
     * Replaces the whole stored list, sorted by order. The stored order therefore matches the
     * display order.
     */
    fun saveHosts(list: List<HostProfile>) { val arr = JSONArray(); list.sortedBy { it.order }.forEach { h -> arr.put(JSONObject().apply { put("id", h.id); put("role", h.role); put("order", h.order); put("displayName", h.displayName); put("personaPrompt", h.personaPrompt); put("voiceId", h.voiceId); put("voiceName", h.voiceName); put("speed", h.speed.toDouble()); put("emotion", h.emotion); put("language", h.language); put("talkativeness", h.talkativeness); put("enabled", h.enabled) }) }; prefs.edit().putString("host_list_v1", arr.toString()).apply() }

    /**
     * hosts is never empty, so first() cannot throw. With no MAIN role, the lowest stored entry is
     * used.
     */
    fun mainHost(): HostProfile = hosts.firstOrNull { it.role == "MAIN" } ?: hosts.first()
    /**
     * The main host is always kept, even when disabled. For example, A (MAIN, disabled, order 1)
     * and B (enabled, order 0) give [B, A].
     */
    fun enabledHosts(): List<HostProfile> { val all = hosts; val main = all.firstOrNull { it.role == "MAIN" } ?: all.first(); return all.filter { it.enabled || it.id == main.id }.sortedBy { it.order }.ifEmpty { listOf(main) } }

    /**
     * Entries that are not objects are skipped, and a malformed string throws to the caller. A
     * missing id gets a fresh random UUID on every parse, so that host's id changes between reads
     * until the list is saved. Missing order defaults to the array index, and missing speed
     * defaults to 1.1.
     */
    private fun parseHosts(raw: String): List<HostProfile> { val arr = JSONArray(raw); val out = ArrayList<HostProfile>(); for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; out += HostProfile(id = o.optString("id").ifBlank { UUID.randomUUID().toString() }, role = o.optString("role", "MAIN"), order = o.optInt("order", i), displayName = o.optString("displayName", "主播"), personaPrompt = o.optString("personaPrompt", ""), voiceId = o.optString("voiceId", ""), voiceName = o.optString("voiceName", ""), speed = o.optDouble("speed", 1.1).toFloat(), emotion = o.optString("emotion", ""), language = Languages.find(o.optString("language", legacyLanguageCode())).code, talkativeness = o.optString("talkativeness", "NORMAL"), enabled = o.optBoolean("enabled", true)) }; return out }

    // --- 人设系统 ---
    var activePersonaId: String
        get() = prefs.getString("active_persona_id", "preset-friendly") ?: "preset-friendly"
        set(v) = prefs.edit().putString("active_persona_id", v).apply()

    /**
     * Re-read from storage on every access, so a copy held by a caller can go stale.
     */
    val personas: List<Persona>
        get() = readPersonas()

    /**
     * If no persona matches the stored id, such as a deleted persona, the first one is used.
     * first() throws only if readPersonas returns an empty list, and every path returns either a
     * non-empty parsed list or PersonaPresets.ALL.
     */
    val activePersona: Persona
        get() {
            val all = personas
            return all.firstOrNull { it.id == activePersonaId } ?: all.first()
        }

    /** 主播当前人设提示词，为空时回退到第一个预设人设。 */
    val persona: String get() = runCatching { mainHost().personaPrompt }.getOrDefault("").ifBlank { PersonaPresets.ALL.first().prompt }

    /**
     * A blank key seeds the presets and saves them. A parse that yields nothing and a parse that
     * throws both return the presets without saving, so the stored string is kept.
     */
    private fun readPersonas(): List<Persona> {
        val raw = prefs.getString(KEY_PERSONAS, "") ?: ""
        if (raw.isBlank()) {
            // 迁移：把旧版单条自定义人设提示词并入人设集合
            val legacy = prefs.getString("persona", "")?.trim().orEmpty()
            // The single stored prompt becomes a persona with the fixed id custom-legacy and
            // builtIn false, appended after the presets.
            val initial = if (legacy.isBlank()) PersonaPresets.ALL else PersonaPresets.ALL + Persona("custom-legacy", "我的人设", "升级迁移", legacy, false)
            savePersonas(initial)
            // 有旧人设且尚未选过人设时，默认沿用旧人设
            if (legacy.isNotBlank() && !prefs.contains("active_persona_id")) activePersonaId = "custom-legacy"
            return initial
        }
        return try {
            val arr = JSONArray(raw)
            val list = ArrayList<Persona>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                // Entries without an id are dropped, because selection matches personas by id.
                if (id.isBlank()) continue
                list.add(Persona(id, o.optString("name"), o.optString("tag"), o.optString("prompt"), o.optBoolean("builtIn")))
            }
            // A stored empty array still reads as the presets, but storage keeps the empty array.
            if (list.isEmpty()) PersonaPresets.ALL else list
        } catch (_: Exception) {
            // Malformed JSON is not overwritten here. The next savePersonas or
            // restorePresetPersonas replaces it.
            PersonaPresets.ALL
        }
    }

    /**
     * Overwrites the whole collection in the given order. Duplicate ids are stored as given.
     */
    fun savePersonas(list: List<Persona>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("tag", p.tag).put("prompt", p.prompt).put("builtIn", p.builtIn))
        }
        prefs.edit().putString(KEY_PERSONAS, arr.toString()).apply()
    }

    /** 把被删除的预设人设恢复回列表末尾（id 与预设相同且不存在时才补）。返回最新列表 */
    fun restorePresetPersonas(): List<Persona> {
        // Starts from readPersonas, so if stored JSON is malformed, this call writes the presets
        // over it. A custom entry that reuses a preset id stops that preset from being restored.
        val current = readPersonas().toMutableList()
        val existingIds = current.map { it.id }.toSet()
        // Missing presets are appended in preset order. For example, deleting the first preset and
        // then restoring puts it at the end of the list.
        PersonaPresets.ALL.forEach { if (it.id !in existingIds) current.add(it) }
        savePersonas(current)
        return current
    }

    // --- 知识库集合：多套资料动态切换 ---
    var activeKnowledgeId: String
        get() = prefs.getString("active_knowledge_id", "") ?: ""
        set(v) = prefs.edit().putString("active_knowledge_id", v).apply()

    /**
     * Parsed again on every access, like personas.
     */
    val knowledgeBases: List<KnowledgeBase> get() = readKnowledgeBases()

    /**
     * Null only when the parsed list is empty, which happens with a stored empty array or
     * malformed JSON. The seeding path always gives one entry.
     */
    val activeKnowledge: KnowledgeBase?
        get() { val all = knowledgeBases; if (all.isEmpty()) return null; return all.firstOrNull { it.id == activeKnowledgeId } ?: all.first() }

    /** 当前选中知识库的内容 */
    val knowledge: String get() = activeKnowledge?.content.orEmpty()

    /**
     * Unlike readPersonas, an empty or malformed store returns an empty list, not a default.
     */
    private fun readKnowledgeBases(): List<KnowledgeBase> {
        val raw = prefs.getString(KEY_KNOWLEDGE, "") ?: ""
        if (raw.isBlank()) {
            // 迁移：把旧版单段 knowledge_text 变成默认知识库
            val legacy = prefs.getString("knowledge_text", "") ?: ""
            // The default knowledge base is created even when knowledge_text is empty, so a blank
            // store always seeds one entry.
            val initial = listOf(KnowledgeBase("kb-default", "默认知识库", legacy))
            saveKnowledgeBases(initial)
            // An active id already set is kept, even if it names no entry. activeKnowledge then
            // falls back to the first entry.
            if (activeKnowledgeId.isBlank()) activeKnowledgeId = initial.first().id
            return initial
        }
        return try {
            val arr = JSONArray(raw)
            val list = ArrayList<KnowledgeBase>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                list.add(KnowledgeBase(id, o.optString("name"), o.optString("content")))
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the whole collection in the given order.
     */
    fun saveKnowledgeBases(list: List<KnowledgeBase>) {
        val arr = JSONArray()
        list.forEach { kb -> arr.put(JSONObject().put("id", kb.id).put("name", kb.name).put("content", kb.content)) }
        prefs.edit().putString(KEY_KNOWLEDGE, arr.toString()).apply()
    }

    // 助手开关状态
    var assistantWasRunning: Boolean
        get() = prefs.getBoolean("assistant_was_running", false)
        set(v) = prefs.edit().putBoolean("assistant_was_running", v).apply()

    // --- 弹幕广播 ---
    var broadcastEnabled: Boolean get() = prefs.getBoolean("broadcast_enabled", false); set(v) = prefs.edit().putBoolean("broadcast_enabled", v).apply()
    /**
     * Generated on first read and stored, so later reads return the same UUID until the setter
     * changes it.
     */
    var deviceId: String
        get() {
            val current = prefs.getString("device_id", "") ?: ""
            if (current.isNotBlank()) return current
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", generated).apply()
            return generated
        }
        set(v) = prefs.edit().putString("device_id", v).apply()

    // --- 播报模式：AUTO 以外的值一律存为 MANUAL ---
    var broadcastMode: String get() = prefs.getString("broadcast_mode", "AUTO") ?: "AUTO"; set(v) = prefs.edit().putString("broadcast_mode", if (v == "AUTO") "AUTO" else "MANUAL").apply()
    /**
     * Clamped on both read and write, so a stored 2 reads as 5.
     */
    var broadcastAutoIntervalSec: Int get() = prefs.getInt("broadcast_auto_interval", 30).coerceIn(5, 3600); set(v) = prefs.edit().putInt("broadcast_auto_interval", v.coerceIn(5, 3600)).apply()  // 自动播报间隔（秒，5~3600）
    /**
     * For example, a stored 500 reads as 300.
     */
    var broadcastAutoChars: Int get() = prefs.getInt("broadcast_auto_chars", 80).coerceIn(20, 300); set(v) = prefs.edit().putInt("broadcast_auto_chars", v.coerceIn(20, 300)).apply()  // 自动播报字数（20~300）
    var broadcastIntervalEnabled: Boolean get() = prefs.getBoolean("broadcast_interval_enabled", false); set(v) = prefs.edit().putBoolean("broadcast_interval_enabled", v).apply()
    /**
     * Unlike the auto interval, this value is not clamped.
     */
    var broadcastIntervalSec: Int get() = prefs.getInt("broadcast_interval_sec", 60); set(v) = prefs.edit().putInt("broadcast_interval_sec", v).apply()
    // 文稿列表，兼容旧版多行 broadcast_scripts
    fun getBroadcastScriptList(): List<BroadcastScript> = readBroadcastScripts()
    /**
     * Uses commit(), so the write is synchronous and returns whether it succeeded. Writes id, text,
     * enabled and speakerId.
     */
    fun saveBroadcastScriptList(list: List<BroadcastScript>): Boolean { val arr = JSONArray(); list.forEach { script -> arr.put(JSONObject().put("id", script.id).put("text", script.text).put("enabled", script.enabled).put("speakerId", script.speakerId)) }; return prefs.edit().putString(KEY_SCRIPTS, arr.toString()).commit() }
    /**
     * The older broadcast_scripts key is consulted only when KEY_SCRIPTS is blank. Malformed JSON
     * returns an empty list and does not fall back.
     */
    private fun readBroadcastScripts(): List<BroadcastScript> {
        val raw = prefs.getString(KEY_SCRIPTS, "") ?: ""
        if (raw.isNotBlank()) return try {
            val arr = JSONArray(raw); val out = ArrayList<BroadcastScript>()
            // Entries with a blank text or id are dropped. enabled defaults to true, and a missing
            // speakerId reads as "".
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val text = o.optString("text"); val id = o.optString("id"); if (text.isBlank() || id.isBlank()) continue; out.add(BroadcastScript(id, text, o.optBoolean("enabled", true), o.optString("speakerId", ""))) }
            out
        } catch (_: Exception) { emptyList() }
        // 向后兼容：旧版多行文字稿 → 结构化列表
        val legacy = prefs.getString("broadcast_scripts", "") ?: ""
        // Returns an empty list without writing, so this check runs again on each read.
        if (legacy.isBlank()) return emptyList()
        // Lines are trimmed and blanks removed before indexing. For example, "a\n\n b " gives
        // script-migrated-0 "a" and script-migrated-1 "b". The result is then saved, so later
        // reads take the JSON path.
        return legacy.lines().map { it.trim() }.filter { it.isNotBlank() }.mapIndexed { i, text -> BroadcastScript(id = "script-migrated-$i", text = text) }.also { saveBroadcastScriptList(it) }
    }
    var broadcastRewrite: Boolean get() = prefs.getBoolean("broadcast_rewrite", true); set(v) = prefs.edit().putBoolean("broadcast_rewrite", v).apply()
    // 改写档位，默认 2
    var broadcastRewriteLevel: Int get() = prefs.getInt("broadcast_rewrite_level", 2); set(v) = prefs.edit().putInt("broadcast_rewrite_level", v).apply()
    /**
     * Stored as given. Any counting is done by callers through the setter.
     */
    var broadcastTotal: Int get() = prefs.getInt("broadcast_total", 0); set(v) = prefs.edit().putInt("broadcast_total", v).apply()
    /**
     * Raw text with one entry per line. bannedWordList turns it into a list.
     */
    var bannedWords: String get() = prefs.getString("banned_words", "") ?: ""; set(v) = prefs.edit().putString("banned_words", v).apply()

    /**
     * Entries are trimmed, blanks removed and exact duplicates dropped. Case is compared later by
     * containsBannedWord.
     */
    val bannedWordList: List<String> get() = bannedWords.lines().map { it.trim() }.filter { it.isNotBlank() }.distinct()

    /**
     * A case-insensitive substring match. For example, the entry "Spam" matches "NOSPAM here".
     * Blank text never matches.
     */
    fun containsBannedWord(text: String): Boolean {
        if (text.isBlank()) return false
        // Locale.ROOT keeps lowercasing the same whatever the device locale is.
        val t = text.lowercase(Locale.ROOT)
        return bannedWordList.any { t.contains(it.lowercase(Locale.ROOT)) }
    }

    // --- 弹幕自动回复 ---
    var danmakuReplyEnabled: Boolean get() = prefs.getBoolean("danmaku_reply_enabled", true); set(v) = prefs.edit().putBoolean("danmaku_reply_enabled", v).apply()
    /**
     * Stored as any string, with "question" when unset.
     */
    var danmakuReplyMode: String get() = prefs.getString("danmaku_reply_mode", "question") ?: "question"; set(v) = prefs.edit().putString("danmaku_reply_mode", v).apply()
    var danmakuReplyIntervalSec: Int get() = prefs.getInt("danmaku_reply_interval_sec", 20); set(v) = prefs.edit().putInt("danmaku_reply_interval_sec", v).apply()
    var danmakuReplyUserCooldownSec: Int get() = prefs.getInt("danmaku_reply_user_cooldown_sec", 60); set(v) = prefs.edit().putInt("danmaku_reply_user_cooldown_sec", v).apply()
    var danmakuReplyMaxPerMinute: Int get() = prefs.getInt("danmaku_reply_max_per_minute", 10); set(v) = prefs.edit().putInt("danmaku_reply_max_per_minute", v).apply()
    var danmakuReplyDedupSec: Int get() = prefs.getInt("danmaku_reply_dedup_sec", 300); set(v) = prefs.edit().putInt("danmaku_reply_dedup_sec", v).apply()
    var danmakuReplyMinChars: Int get() = prefs.getInt("danmaku_reply_min_chars", 2); set(v) = prefs.edit().putInt("danmaku_reply_min_chars", v).apply()
    var danmakuReplyMaxChars: Int get() = prefs.getInt("danmaku_reply_max_chars", 45); set(v) = prefs.edit().putInt("danmaku_reply_max_chars", v).apply()
    var danmakuReplyMention: Boolean get() = prefs.getBoolean("danmaku_reply_mention", true); set(v) = prefs.edit().putBoolean("danmaku_reply_mention", v).apply()
    var danmakuReplyMentionKeywords: String get() = prefs.getString("danmaku_reply_mention_keywords", "@主播") ?: "@主播"; set(v) = prefs.edit().putString("danmaku_reply_mention_keywords", v).apply()
    var danmakuReplyKeywords: String get() = prefs.getString("danmaku_reply_keywords", "") ?: ""; set(v) = prefs.edit().putString("danmaku_reply_keywords", v).apply()
    var danmakuReplyIgnoreKeywords: String get() = prefs.getString("danmaku_reply_ignore_keywords", "") ?: ""; set(v) = prefs.edit().putString("danmaku_reply_ignore_keywords", v).apply()
    var danmakuReplyIgnoreUsers: String get() = prefs.getString("danmaku_reply_ignore_users", "") ?: ""; set(v) = prefs.edit().putString("danmaku_reply_ignore_users", v).apply()
    var danmakuReplyPlatforms: String get() = prefs.getString("danmaku_reply_platforms", "") ?: ""; set(v) = prefs.edit().putString("danmaku_reply_platforms", v).apply()
    /**
     * Same line splitting as bannedWordList, but duplicates are kept.
     */
    fun replyLines(value: String) = value.lines().map { it.trim() }.filter { it.isNotBlank() }
    /**
     * Check order matters. A blank setting allows all platforms. "none", in any case, blocks all,
     * including blank and "test". Any other list lets blank and "test" through, then needs an
     * exact case-insensitive match. For example, "douyin, Kuaishou" allows "KUAISHOU".
     */
    fun danmakuPlatformAllowed(platform: String): Boolean {
        val raw = danmakuReplyPlatforms.trim()
        if (raw.isBlank()) return true
        if (raw.equals("none", true)) return false
        if (platform.isBlank() || platform == "test") return true
        val allow = raw.split(",").map { it.trim().lowercase(Locale.ROOT) }
        val current = platform.lowercase(Locale.ROOT)
        return allow.any { it == current }
    }

    // --- 大模型：地址 / 模型 / 申请链接 ---
    var llmBaseUrl: String get() = prefs.getString("llm_base_url", "") ?: ""; set(v) = prefs.edit().putString("llm_base_url", v).apply()
    var llmModel: String get() = prefs.getString("llm_model", "") ?: ""; set(v) = prefs.edit().putString("llm_model", v).apply()
    var llmApplyUrl: String get() = prefs.getString("llm_apply_url", "") ?: ""; set(v) = prefs.edit().putString("llm_apply_url", v).apply()

    // --- TTS 协议 / 申请链接 / 克隆开关 ---
    var ttsProtocol: String get() = prefs.getString("tts_protocol", "") ?: ""; set(v) = prefs.edit().putString("tts_protocol", v).apply()
    var ttsApplyUrl: String get() = prefs.getString("tts_apply_url", "") ?: ""; set(v) = prefs.edit().putString("tts_apply_url", v).apply()
    var ttsCloneCreate: Boolean get() = prefs.getBoolean("tts_clone_create", true); set(v) = prefs.edit().putBoolean("tts_clone_create", v).apply()
    var ttsClonePlayback: Boolean get() = prefs.getBoolean("tts_clone_playback", true); set(v) = prefs.edit().putBoolean("tts_clone_playback", v).apply()
    // --- 音色列表与克隆配置 ---
    var ttsVoices: String get() = prefs.getString("tts_voices", "") ?: ""; set(v) = prefs.edit().putString("tts_voices", v).apply()
    var cloneProtocol: String get() = prefs.getString("clone_protocol", "") ?: ""; set(v) = prefs.edit().putString("clone_protocol", v).apply()
    var cloneBaseUrl: String get() = prefs.getString("clone_base_url", "") ?: ""; set(v) = prefs.edit().putString("clone_base_url", v).apply()
    var cloneModel: String get() = prefs.getString("clone_model", "") ?: ""; set(v) = prefs.edit().putString("clone_model", v).apply()
    /**
     * Stored as a Float, so a Double loses precision. For example, 0.1 reads back as about
     * 0.10000000149.
     */
    var clonePrice: Double get() = prefs.getFloat("clone_price", 0f).toDouble(); set(v) = prefs.edit().putFloat("clone_price", v.toFloat()).apply()
    var ttsDefaultEmotion: String get() = prefs.getString("tts_default_emotion", "") ?: ""; set(v) = prefs.edit().putString("tts_default_emotion", v).apply()
    var ttsStream: Boolean get() = prefs.getBoolean("tts_stream", true); set(v) = prefs.edit().putBoolean("tts_stream", v).apply()

    // --- TTS 基础：地址 / 型号 / 倍速 ---
    var ttsBaseUrl: String get() = prefs.getString("tts_base_url", "") ?: ""; set(v) = prefs.edit().putString("tts_base_url", v).apply()
    var ttsModel: String get() = prefs.getString("tts_model", "") ?: ""; set(v) = prefs.edit().putString("tts_model", v).apply()
    /**
     * Reads reply_language, defaulting to "zh", and returns the code that Languages.find gives for
     * it. Used as the default language for hosts.
     */
    private fun legacyLanguageCode(): String = Languages.find(prefs.getString("reply_language", "zh")).code
    /**
     * Clamped on read and write, so a stored 3.0 reads as 2.0.
     */
    var ttsSpeed: Float get() = prefs.getFloat("tts_speed", 1.0f).coerceIn(0.5f, 2.0f); set(v) = prefs.edit().putFloat("tts_speed", v.coerceIn(0.5f, 2.0f)).apply()
    // --- 声音来源：系统语音 / 音色克隆 ---
    var voiceMode: String get() = prefs.getString("voice_mode", "SYSTEM") ?: "SYSTEM"; set(v) = prefs.edit().putString("voice_mode", if (v == "CLONE") "CLONE" else "SYSTEM").apply()  // SYSTEM | CLONE
    var ttsEmotion: String get() = prefs.getString("tts_emotion", "") ?: ""; set(v) = prefs.edit().putString("tts_emotion", v.trim()).apply()  // 播放情绪，保存前去掉首尾空白
    var ttsVoiceId: String get() = prefs.getString("tts_voice_id", "") ?: ""; set(v) = prefs.edit().putString("tts_voice_id", v).apply()  // 当前播放音色 id
    var ttsVoiceName: String get() = prefs.getString("tts_voice_name", "") ?: ""; set(v) = prefs.edit().putString("tts_voice_name", v).apply()  // 当前播放音色显示名
    /**
     * Labels live in one JSON object keyed by voice id. A blank id, an empty store, malformed JSON
     * or a blank label all give null.
     */
    fun voiceLabelFor(voiceId: String): String? {
        if (voiceId.isBlank()) return null
        val raw = prefs.getString("tts_voice_labels", "") ?: ""
        if (raw.isBlank()) return null
        return try { JSONObject(raw).optString(voiceId).ifBlank { null } } catch (_: Exception) { null }
    }
    /**
     * The elvis only handles a null string. Values are trimmed, and blank ones are dropped from
     * the map.
     */
    fun voiceLabels(): Map<String, String> {
        val raw = prefs.getString("tts_voice_labels", "") ?: return emptyMap()
        if (raw.isBlank()) return emptyMap()
        return try { val obj = JSONObject(raw); obj.keys().asSequence().mapNotNull { key -> obj.optString(key).trim().takeIf { it.isNotBlank() }?.let { key to it } }.toMap() } catch (_: Exception) { emptyMap() }
    }
    /**
     * Blank ids or names are ignored. If the stored JSON is malformed, it is replaced with a fresh
     * object, which discards earlier labels.
     */
    fun setVoiceLabel(voiceId: String, name: String) {
        if (voiceId.isBlank() || name.isBlank()) return
        val raw = prefs.getString("tts_voice_labels", "") ?: ""
        val obj = try { if (raw.isBlank()) JSONObject() else JSONObject(raw) } catch (_: Exception) { JSONObject() }
        // An existing label for the same id is overwritten.
        obj.put(voiceId, name)
        prefs.edit().putString("tts_voice_labels", obj.toString()).apply()
    }

    /**
     * Stored and returned as raw text. Callers parse it.
     */
    var voiceCatalogJson: String
        get() = prefs.getString("voice_catalog_v2", "") ?: ""
        set(v) = prefs.edit().putString("voice_catalog_v2", v).apply()

    // --- 后端登录 ---
    var backendUrl: String get() = prefs.getString("backend_url", "https://backend.example") ?: ""; set(v) = prefs.edit().putString("backend_url", v).apply()
    var backendUsername: String get() = prefs.getString("backend_username", "") ?: ""; set(v) = prefs.edit().putString("backend_username", v).apply()
    var backendDisplayName: String get() = prefs.getString("backend_display_name", "") ?: ""; set(v) = prefs.edit().putString("backend_display_name", v).apply()
    var overlayPrompted: Boolean get() = prefs.getBoolean("overlay_prompted", false); set(v) = prefs.edit().putBoolean("overlay_prompted", v).apply()
    var batteryPrompted: Boolean get() = prefs.getBoolean("battery_prompted", false); set(v) = prefs.edit().putBoolean("battery_prompted", v).apply()
    var micMuteEnabled: Boolean get() = prefs.getBoolean("mic_mute_enabled", false); set(v) = prefs.edit().putBoolean("mic_mute_enabled", v).apply()
    /**
     * Created on first read as "android-" plus the first 8 characters of a random UUID, then
     * stored. It is kept apart from deviceId.
     */
    var backendDeviceId: String
        get() {
            val current = prefs.getString("backend_device_id", "") ?: ""
            if (current.isNotBlank()) return current
            val generated = "android-" + UUID.randomUUID().toString().take(8)
            prefs.edit().putString("backend_device_id", generated).apply()
            return generated
        }
        set(v) = prefs.edit().putString("backend_device_id", v).apply()
    var accessToken: String get() = prefs.getString("backend_access_token", "") ?: ""; set(v) = prefs.edit().putString("backend_access_token", v).apply()
    var refreshToken: String get() = prefs.getString("backend_refresh_token", "") ?: ""; set(v) = prefs.edit().putString("backend_refresh_token", v).apply()
    /**
     * 0 means no value has been stored.
     */
    var tokenIssuedAt: Long get() = prefs.getLong("backend_token_issued_at", 0L); set(v) = prefs.edit().putLong("backend_token_issued_at", v).apply()
    /**
     * Removes only the three token keys. The username, display name and device ids stay.
     */
    fun clearBackendTokens() = prefs.edit().remove("backend_access_token").remove("backend_refresh_token").remove("backend_token_issued_at").apply()
}
