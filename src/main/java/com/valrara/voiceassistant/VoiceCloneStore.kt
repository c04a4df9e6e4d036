package com.valrara.voiceassistant

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 克隆音色仓库：本地按账号缓存 {voiceId,name,model}，并登记到后端统一管理；
 * refresh 时以服务端清单为准，首次迁移时合并并补传本地多出来的条目。
 */
object VoiceCloneStore {
    private const val PREFS = "voice_clone"
    // items：JSON {voiceId,name,model}；owner：本地缓存归属的账号，换账号即隔离
    private const val KEY_ITEMS = "items"
    private const val KEY_OWNER = "owner"
    private const val KEY_MIGRATED = "server_migrated_v1"

    /** 克隆音色登记项（model 标识底模，默认 cosyvoice-v2） */
    data class Clone(val voiceId: String, val name: String, val model: String = "cosyvoice-v2")

    private val JSON = "application/json".toMediaType()
    private val client = OkHttpClient.Builder().dns(OkHttpDns)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS).build()
    private var appContext: Context? = null

    /** 取音色用底模（未登记默认 cosyvoice-v2） */
    fun modelOf(voiceId: String): String {
        val ctx = appContext ?: return "cosyvoice-v2"
        return list(ctx, Config(ctx)).firstOrNull { it.voiceId == voiceId }?.model ?: "cosyvoice-v2"
    }

    /** 保存应用级 Context，供无参查询使用 */
    fun init(context: Context) { appContext = context.applicationContext }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun owner(config: Config) = config.backendUsername.trim()

    /** 校验本地缓存归属账号；换账号清掉上个账号的缓存。无归属（未登录）返回 false */
    private fun ensureOwner(context: Context, config: Config): Boolean {
        val cur = owner(config); if (cur.isBlank()) return false
        val saved = prefs(context).getString(KEY_OWNER, "") ?: ""
        if (saved != cur) prefs(context).edit().clear().putString(KEY_OWNER, cur).apply()
        return true
    }

    fun isCloned(voiceId: String): Boolean = rawList(appContext ?: return false).any { it.voiceId == voiceId }

    fun list(context: Context, config: Config): List<Clone> = if (ensureOwner(context, config)) rawList(context) else emptyList()

    private fun rawList(context: Context): List<Clone> {
        val raw = prefs(context).getString(KEY_ITEMS, "") ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                val id = o.optString("voiceId").trim()
                if (id.isBlank()) null else Clone(id, o.optString("name").ifBlank { id }, o.optString("model").ifBlank { "cosyvoice-v2" })
            }
        } catch (_: Throwable) { emptyList() }
    }

    private fun save(context: Context, config: Config, items: List<Clone>) {
        if (!ensureOwner(context, config)) return
        val arr = JSONArray(); items.forEach { arr.put(JSONObject().put("voiceId", it.voiceId).put("name", it.name).put("model", it.model)) }
        prefs(context).edit().putString(KEY_ITEMS, arr.toString()).putString(KEY_OWNER, owner(config)).apply()
    }

    /** 克隆成功后登记（同 id 去重后插到最前，刷新名称/模型） */
    fun add(context: Context, config: Config, voiceId: String, name: String, model: String = "cosyvoice-v2") {
        if (!ensureOwner(context, config)) return
        val list = rawList(context).filterNot { it.voiceId == voiceId }.toMutableList()
        list.add(0, Clone(voiceId, name.ifBlank { voiceId }, model.ifBlank { "cosyvoice-v2" }))
        save(context, config, list)
    }

    /**
     * 与服务端协调：以服务端清单为准作缓存；首次迁移时合并本地多出来的条目（含音色标签）
     * 并把服务端没有的补传一次。
     */
    fun refresh(context: Context, config: Config) {
        if (!ensureOwner(context, config)) return // 未登录不拉
        // 先确保有 token
        try {
            MofaApiClient(config).ensureToken()
        } catch (e: Throwable) {
            AppState.log("克隆音色同步跳过：${e.message}"); return // 失败时不动本地
        }
        val ownerAtStart = owner(config)
        val remote = fetchRemote(config) ?: return // 失败（未登录/非 200）不动本地
        if (owner(config) != ownerAtStart || ownerAtStart.isBlank()) return // 拉取期间切账号：丢弃本次

        val prefs = prefs(context); val migrated = prefs.getBoolean(KEY_MIGRATED, false)
        // 保存前的本地缓存，用来算「本地多出来的」
        val before = rawList(context)
        val finalList: List<Clone> = if (migrated) remote
        else {
            // 首次迁移：保留本地标签（label→Clone）+ 本地多出来的；同 id 以服务端为准
            val labels = config.voiceLabels().map { Clone(it.key, it.value) } // model 默认 cosyvoice-v2
            val remoteIds = remote.map { it.voiceId }.toSet()
            val extra = (before + labels).filter { it.voiceId !in remoteIds }.distinctBy { it.voiceId }
            (remote + extra).distinctBy { it.voiceId } // 服务端优先
        }
        save(context, config, finalList)
        if (!migrated) {
            // 仅把「服务端没有、本地多出来的」补传；全部成功才记为已迁移，否则下次 refresh 再合并补传
            val uploaded = finalList.filter { c -> remote.none { it.voiceId == c.voiceId } }.map { runCatching { uploadNow(config, it.voiceId, it.name, it.model) }.getOrDefault(false) }
            if (uploaded.all { it }) prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
        }
    }

    /** GET /api/app/voice-clones → List<Clone>；无 token 或网络/状态异常返回 null（调用方据此不覆盖本地） */
    private fun fetchRemote(config: Config): List<Clone>? {
        val token = config.accessToken.trim(); if (token.isBlank()) return null
        val req = Request.Builder().url(config.backendUrl + "/api/app/voice-clones")
            .addHeader("Authorization", "Bearer $token")
            .get().build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) { AppState.log("${resp.code}"); return null }
                val json = JSONObject(resp.body?.string().orEmpty())
                val arr = json.optJSONArray("items") ?: return emptyList()
                (0 until arr.length()).mapNotNull {
                    val o = arr.optJSONObject(it) ?: return@mapNotNull null
                    val id = o.optString("voiceId").trim()
                    if (id.isBlank()) null else Clone(id, o.optString("name").ifBlank { id }, o.optString("model").ifBlank { "cosyvoice-v2" })
                }
            }
        } catch (e: Exception) { AppState.log("${e.message}"); null }
    }

    /** 上传到后端登记（异步、尽力） */
    fun upload(context: Context, config: Config, voiceId: String, name: String, model: String = "cosyvoice-v2") {
        Thread { runCatching { uploadNow(config, voiceId, name, model) } }.start()
    }

    private fun uploadNow(config: Config, voiceId: String, name: String, model: String): Boolean {
        val token = config.accessToken.trim(); if (token.isBlank()) return false
        val body = JSONObject().put("voiceId", voiceId).put("name", name.ifBlank { voiceId })
            .put("model", model).toString().toRequestBody(JSON)
        val req = Request.Builder().url(config.backendUrl + "/api/app/voice-clones")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .post(body).build()
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) AppState.log("${resp.code}")
            resp.isSuccessful
        }
    }

    /** 取音色用底模（未登记默认 cosyvoice-v2） */
    fun modelOf(context: Context, config: Config, voiceId: String): String =
        list(context, config).firstOrNull { it.voiceId == voiceId }?.model ?: "cosyvoice-v2"

    /** 删除：本地立即移除，后端删除异步尽力 */
    fun remove(context: Context, config: Config, voiceId: String) {
        val left = list(context, config).filterNot { it.voiceId == voiceId }
        save(context, config, left)
        Thread {
            runCatching {
                val token = config.accessToken.trim(); if (token.isBlank()) return@runCatching
                val req = Request.Builder()
                    .url(config.backendUrl + "/api/app/voice-clones/" + voiceId)
                    .addHeader("Authorization", "Bearer $token")
                    .delete().build()
                client.newCall(req).execute().close()
            }
        }.start()
    }
}
