/*
 * Opens a live session through the API. If the service is still running, it stores the session id
 * and finishes setup on the main thread. On failure, it reports the error and stops the service.
 */
package com.valrara.voiceassistant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartAssistantJob(
    private val api: MofaApiClient,
    private val service: AssistantService,
    private val config: Config,
) {
    suspend fun execute() {
        val sid = try {
            api.startLiveSession(false)
        } catch (e: Exception) {
            // A 409 code gets its own message about the account being live on another device.
            val msg = if (e is MofaApiException && e.code == 409) {
                "账号已在另一台设备直播，助手未启动"
            } else {
                "创建直播会话失败：${e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName}"
            }
            withContext(Dispatchers.Main) {
                service.stoppingErrorMessage = msg
                AppState.setStatus(msg)
                AppState.log(msg)
                service.running = false
                AppState.running.value = false
                service.stopSelf()
            }
            return
        }
        // If the service stopped during the call, the new session is ended on a separate thread
        // and any failure is ignored.
        if (!service.running) {
            Thread { runCatching { api.endLiveSession(sid) } }.start()
            return
        }
        service.liveSessionId = sid
        withContext(Dispatchers.Main) {
            service.setupAfterSession(config, api)
        }
    }
}
