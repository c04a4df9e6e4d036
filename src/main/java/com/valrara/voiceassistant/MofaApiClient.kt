/*
 * Wraps a JSON HTTP backend that needs a login. Most requests go through call, which checks the
 * access token, sends the request through execute, retries once after a token refresh when the
 * server answers 401, and parses the reply into a JSONObject. login and refresh write the access
 * token, refresh token and issue time into the shared Config, and every later request reads its
 * Bearer header from there. The token methods are @Synchronized on the client instance, so
 * concurrent refreshes run one after another. The other methods start, ping and end live sessions,
 * read and write versioned voice host settings, and copy backend model settings into Config.
 */
package com.valrara.voiceassistant

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MofaApiClient(private val config: Config) {
    /**
     * One OkHttp client serves every request. The 25-second callTimeout bounds the whole call,
     * including connecting, even though reading and writing each allow 20 seconds.
     */
    private val client = OkHttpClient.Builder()
        .dns(OkHttpDns)
        .eventListenerFactory(OkHttpEvents.factory)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * A blank backend URL falls back to DEFAULT_BASE. Trailing slashes are removed because every
     * path starts with "/", so a base ending in "/" still joins with one slash.
     */
    fun baseUrl(): String = config.backendUrl.ifBlank { DEFAULT_BASE }.trimEnd('/')

    @Synchronized
    fun login(usernameRaw: String, password: String) {
        val username = usernameRaw.trim()
        // The username is trimmed before this check but the password is not, so leading or
        // trailing spaces in a password are sent as typed.
        if (username.isBlank() || password.isBlank()) {
            throw MofaApiException(0, "请先填写后端账号和密码")
        }
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("deviceId", config.backendDeviceId)
            .put("clientType", "VOICE_ASSISTANT")
            .put("versionName", config.appVersionName)
            .put("versionCode", config.appVersionCode)
        // Goes through rawCall without auth, so there is no Bearer header, no token check and no
        // retry on 401; a failed login throws the backend's error.
        val json = rawCall("POST", "/api/auth/login", body, auth = false)
        applyLogin(json)
        AppState.log("后端登录成功：$username")
    }

    @Synchronized
    fun refresh(): Boolean {
        // With no stored refresh token this returns false at once, without sending a request.
        val refreshToken = config.refreshToken.ifBlank { return false }
        return try {
            val json = rawCall("POST", "/api/auth/refresh", JSONObject().put("refreshToken", refreshToken), auth = false)
            applyLogin(json)
            true
        } catch (error: Exception) {
            AppState.log("token 刷新失败：${error.message}")
            false
        }
    }

    private fun applyLogin(json: JSONObject) {
        val token = json.optString("accessToken")
        if (token.isBlank()) {
            throw MofaApiException(401, "登录返回缺少 accessToken")
        }
        config.accessToken = token
        // A response without refreshToken stores an empty string, so the next refresh() returns
        // false and the user must log in again.
        config.refreshToken = json.optString("refreshToken")
        // ensureToken compares this timestamp with the current time to decide on a proactive
        // refresh.
        config.tokenIssuedAt = System.currentTimeMillis()
    }

    @Synchronized
    fun ensureToken() {
        if (config.accessToken.isBlank()) {
            if (!refresh()) {
                throw MofaApiException(401, "登录已过期，请重新登录")
            }
            return
        }
        // Refresh proactively once the token is older than 11 minutes.
        if (System.currentTimeMillis() - config.tokenIssuedAt > 11 * 60_000L) {
            refresh()
        }
    }

    @Synchronized
    private fun reauthenticate() {
        if (!refresh()) {
            throw MofaApiException(401, "登录已过期，请重新登录")
        }
    }

    /**
     * Reads the current user. A blank displayName falls back to username, so
     * {"username":"a","displayName":""} gives the name "a"; a missing "user" object throws with
     * code 0.
     */
    fun loginAndMe(logHttp: Boolean = true): MofaUser {
        ensureToken()
        val json = authorized("GET", "/api/auth/me", null, logHttp).optJSONObject("user")
            ?: throw MofaApiException(0, "账号信息为空")
        val username = json.optString("username")
        return MofaUser(
            id = json.optString("id"),
            username = username,
            displayName = json.optString("displayName").ifBlank { username },
            role = json.optString("role"),
        )
    }

    /**
     * Only each step is synchronized, not the pair, so another thread's call can run between the
     * login and the profile fetch.
     */
    fun loginWithPassword(username: String, password: String): MofaUser {
        login(username, password)
        return loginAndMe()
    }

    /**
     * Only non-blank trimmed strings overwrite Config, so a field that is missing or empty keeps
     * its earlier value. If the first endpoint fails, or returns neither llm nor tts, the
     * bootstrap endpoint is tried next.
     */
    fun refreshModelConfig() {
        try {
            val json = call("GET", "/api/app/ai/config", null)
            val llm = json.optJSONObject("llm")
            val tts = json.optJSONObject("tts")
            if (llm != null) {
                llm.optString("baseUrl").trim().takeIf { it.isNotBlank() }?.let { config.llmBaseUrl = it }
                llm.optString("model").trim().takeIf { it.isNotBlank() }?.let { config.llmModel = it }
                llm.optString("applyUrl").trim().takeIf { it.isNotBlank() }?.let { config.llmApplyUrl = it }
                val label = config.llmModel.ifBlank { "默认" }
                val base = config.llmBaseUrl.ifBlank { "默认" }
                AppState.log("LLM 模型配置：$label @ $base")
            }
            if (tts != null) {
                tts.optString("protocol").trim().takeIf { it.isNotBlank() }?.let { config.ttsProtocol = it }
                tts.optString("baseUrl").trim().takeIf { it.isNotBlank() }?.let { config.ttsBaseUrl = it }
                tts.optString("model").trim().takeIf { it.isNotBlank() }?.let { config.ttsModel = it }
                tts.optString("applyUrl").trim().takeIf { it.isNotBlank() }?.let { config.ttsApplyUrl = it }
                tts.optString("emotion").trim().takeIf { it.isNotBlank() }?.let { config.ttsDefaultEmotion = it }
                tts.optJSONObject("clone")?.let { clone ->
                    clone.optString("protocol").trim().takeIf { it.isNotBlank() }?.let { config.cloneProtocol = it }
                    clone.optString("baseUrl").trim().takeIf { it.isNotBlank() }?.let { config.cloneBaseUrl = it }
                    clone.optString("model").trim().takeIf { it.isNotBlank() }?.let { config.cloneModel = it }
                    // A missing price reads as 0.0 and is ignored; only positive prices are
                    // stored.
                    clone.optDouble("price", 0.0).takeIf { it > 0 }?.let { config.clonePrice = it }
                }
                tts.optJSONArray("voices")?.let { array ->
                    val voices = (0 until array.length()).map { index -> array.optString(index).trim() }.filter { it.isNotBlank() }
                    if (voices.isNotEmpty()) {
                        config.ttsVoices = voices.joinToString(",")
                    }
                }
                // The selected voice must belong to the catalog (or be a cloned voice) for openai-audio.
                if (config.ttsProtocol == "openai-audio" && config.voiceMode != "CLONE") {
                    val voices = config.ttsVoices.split(',').map { it.trim() }.filter { it.isNotBlank() }
                    val currentVoice = config.ttsVoiceId.trim()
                    // Example: with catalog "a,b" and a current voice "c" that is not cloned, both
                    // the voice id and the voice name become "a".
                    if (voices.isNotEmpty() && (currentVoice.isBlank() || (currentVoice !in voices && !VoiceCloneStore.isCloned(currentVoice)))) {
                        config.ttsVoiceId = voices.first()
                        config.ttsVoiceName = voices.first()
                        AppState.log("音色 $currentVoice 不适用于当前 TTS，自动切换为 ${voices.first()}")
                    }
                }
                tts.optJSONObject("capabilities")?.let { capabilities ->
                    config.ttsStream = capabilities.optBoolean("stream", true)
                    config.ttsCloneCreate = capabilities.optBoolean("cloneCreate", true)
                    config.ttsClonePlayback = capabilities.optBoolean("clonePlayback", true)
                }
                val label = config.ttsModel.ifBlank { "默认" }
                val base = config.ttsBaseUrl.ifBlank { "默认" }
                // A blank protocol only changes the label in this log line; Config is not changed.
                AppState.log("TTS 模型配置：$label @ $base（${config.ttsProtocol.ifBlank { "dashscope-qwen" }}）")
            }
            // Returns only when at least one section was present; otherwise execution falls
            // through to the bootstrap lookup.
            if (llm != null || tts != null) return
        } catch (error: Exception) {
            AppState.log("轻量 AI 配置获取失败：${error.message}，回退 bootstrap")
        }
        try {
            val json = call("GET", "/api/app/bootstrap", null)
            // Only the first entry whose kind is TTS (case ignored) is used, and only its baseUrl
            // and model are read; non-object entries are skipped.
            val configs = json.optJSONArray("aiConfigs") ?: return
            for (index in 0 until configs.length()) {
                val item = configs.optJSONObject(index) ?: continue
                if (item.optString("kind").equals("TTS", ignoreCase = true)) {
                    val base = item.optString("baseUrl").trim()
                    val model = item.optString("model").trim()
                    if (base.isNotBlank()) config.ttsBaseUrl = base
                    if (model.isNotBlank()) config.ttsModel = model
                    AppState.log("TTS 模型配置（bootstrap）：${model.ifBlank { "默认" }}")
                    break
                }
            }
        } catch (error: Exception) {
            AppState.log("模型配置获取失败：${error.message}")
        }
    }

    /**
     * Has no token handling and no retry. A 2xx reply with a blank body gives an empty object, and
     * a body that is not JSON throws from the JSONObject constructor.
     */
    private fun rawCall(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val resp = execute(method, path, body, auth)
        if (!resp.ok) throw resp.toException()
        return if (resp.body.isBlank()) JSONObject() else JSONObject(resp.body)
    }

    private fun authorized(method: String, path: String, body: JSONObject?, logHttp: Boolean = true): JSONObject = call(method, path, body, logHttp = logHttp)

    /**
     * Sends config.deviceId, while login sends config.backendDeviceId. A missing session or id
     * becomes an empty string, which throws.
     */
    fun startLiveSession(force: Boolean = false): String {
        val body = JSONObject()
            .put("deviceId", config.deviceId)
            .put("clientType", "VOICE_ASSISTANT")
            .put("modelName", "voice-assistant")
            .put("force", force)
        val json = call("POST", "/api/app/sessions/start", body)
        return json.optJSONObject("session")?.optString("id").orEmpty().ifBlank {
            throw MofaApiException(0, "会话响应缺少 id")
        }
    }

    /**
     * Returns 200 for any 2xx reply, and otherwise the MofaApiException code, for example 404 from
     * the server or 401 from ensureToken. Network exceptions are not caught and propagate.
     */
    fun heartbeat(sessionId: String): Int = try {
        call("POST", "/api/app/sessions/$sessionId/heartbeat", JSONObject())
        200
    } catch (error: MofaApiException) {
        error.code
    }

    fun fetchVoiceHosts(): Pair<Int, JSONArray?> {
        val json = call("GET", "/api/app/voice-settings?clientType=VOICE_ASSISTANT", null)
        // version defaults to 0, and hosts is null when either settings or hosts is missing.
        return json.optInt("version", 0) to json.optJSONObject("settings")?.optJSONArray("hosts")
    }

    fun saveVoiceHosts(hosts: JSONArray, baseVersion: Int): Int {
        // Reads the current settings first so that keys other than hosts are sent back unchanged.
        // Returns the server's version, or baseVersion + 1 when the reply has none.
        val current = call("GET", "/api/app/voice-settings?clientType=VOICE_ASSISTANT", null)
        val settings = current.optJSONObject("settings") ?: JSONObject()
        settings.put("hosts", hosts)
        val body = JSONObject()
            .put("clientType", "VOICE_ASSISTANT")
            .put("settings", settings)
            .put("baseVersion", baseVersion)
        val json = call("PUT", "/api/app/voice-settings", body)
        return json.optInt("version", baseVersion + 1)
    }

    fun endLiveSession(sessionId: String) {
        // Errors from ending the session are swallowed by runCatching.
        runCatching {
            call("POST", "/api/app/sessions/$sessionId/end", JSONObject())
        }
    }

    fun call(method: String, path: String, body: JSONObject?, headers: Map<String, String> = emptyMap(), logHttp: Boolean = true): JSONObject {
        ensureToken()
        var resp = execute(method, path, body, auth = true, extraHeaders = headers, logHttp = logHttp)
        // Retries only once with the same body and headers; a second 401, or a failed
        // reauthentication, ends in an exception.
        if (resp.code == 401) {
            reauthenticate()
            resp = execute(method, path, body, auth = true, extraHeaders = headers, logHttp = logHttp)
        }
        if (!resp.ok) throw resp.toException()
        return if (resp.body.isBlank()) JSONObject() else JSONObject(resp.body)
    }

    private fun execute(
        method: String,
        path: String,
        body: JSONObject?,
        auth: Boolean,
        extraHeaders: Map<String, String> = emptyMap(),
        logHttp: Boolean = true,
    ): Resp {
        val builder = Request.Builder().url(baseUrl() + path)
        // Any method other than GET and PUT is sent as POST, and a null body is sent as "{}".
        when (method) {
            "GET" -> builder.get()
            "PUT" -> builder.put((body ?: JSONObject()).toString().toRequestBody(JSON))
            else -> builder.post((body ?: JSONObject()).toString().toRequestBody(JSON))
        }
        // The token is read when the request is built, so the retry after reauthenticate carries
        // the new token.
        if (auth) builder.header("Authorization", "Bearer ${config.accessToken}")
        // header() replaces a header with the same name, so extra headers can override
        // Authorization.
        extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        val startedAt = System.currentTimeMillis()
        return try {
            client.newCall(builder.build()).execute().use { response ->
                if (logHttp || response.code !in 200..299) {
                    val elapsed = System.currentTimeMillis() - startedAt
                    AppState.log("HTTP $method $path ${response.code} ${elapsed}ms")
                }
                // The body is read inside use, before the response is closed; a null body becomes
                // "".
                Resp(response.code, response.body?.string().orEmpty())
            }
        } catch (error: Exception) {
            val elapsed = System.currentTimeMillis() - startedAt
            AppState.log("HTTP $method $path 失败 ${elapsed}ms：${error.message}")
            throw error
        }
    }

    private data class Resp(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299

        fun toException(): MofaApiException {
            // The message comes from the body's "error" field. A non-JSON body or a missing field
            // falls back to text such as "HTTP 503", and the raw body is kept in the exception.
            val message = try {
                JSONObject(body).optString("error")
            } catch (_: Exception) {
                ""
            }
            return MofaApiException(code, message.ifBlank { "HTTP $code" }, body)
        }
    }

    companion object {
        const val DEFAULT_BASE = "https://api.backend.example"
        /**
         * Media type used for every PUT and POST body that execute builds.
         */
        private val JSON = "application/json".toMediaType()
    }
}
