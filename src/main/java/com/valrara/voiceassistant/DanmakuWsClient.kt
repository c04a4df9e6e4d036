/*
 * Keeps a WebSocket open to the given URL and passes chat messages from it to the onChat callback.
 * start clears the stop flag and calls connect. When the connection fails or closes, the listener
 * calls reconnect, which launches a coroutine in the supplied scope that waits 3 seconds and calls
 * connect again. stop sets the flag and cancels a pending reconnect before closing the socket, so
 * the close callback sees the flag and no reconnect outlives stop.
 */
package com.valrara.voiceassistant

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket client that receives chat messages,
 * filters messages with type == "chat", and forwards them.
 * Reconnects after 3 seconds when the connection fails or closes.
 */
class DanmakuWsClient(
    private val url: String,
    private val scope: CoroutineScope,
    private val onChat: (platform: String, user: String, content: String) -> Unit,
) {
    private var ws: WebSocket? = null
    /**
     * Marked volatile because stop may run on one thread while OkHttp listener callbacks and
     * reconnect coroutines read the flag on others.
     */
    @Volatile private var stopped = false
    private var reconnectJob: Job? = null

    /**
     * The 20-second ping makes a silent dead peer show up as onFailure, which then triggers
     * reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    fun start() {
        stopped = false
        connect()
    }

    private fun connect() {
        if (stopped) return
        if (url.isBlank()) { AppState.log("弹幕 WS 地址为空"); return }
        // An invalid URL makes Request.Builder.url throw, so it is logged and no retry is
        // scheduled.
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: Exception) {
            AppState.log("弹幕 WS 地址非法: ${e.message}"); return
        }
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                AppState.log("弹幕 WS 已连接")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Non-JSON frames are dropped silently. Missing fields become empty strings
                // through optString, so only a non-blank content is required.
                try {
                    val obj = JSONObject(text)
                    if (obj.optString("type") == "chat") {
                        val platform = obj.optString("platform")
                        val user = obj.optString("user")
                        val content = obj.optString("content")
                        if (content.isNotBlank()) onChat(platform, user, content)
                    }
                } catch (_: Exception) {}
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!stopped) {
                    AppState.log("弹幕 WS 断开: ${t.message}")
                    reconnect()
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!stopped) {
                    AppState.log("弹幕 WS 关闭")
                    reconnect()
                }
            }
        })
    }

    private fun reconnect() {
        ws = null
        // stop cancels this wait, so a start soon after stop opens only its own socket.
        reconnectJob = scope.launch {
            delay(3000)
            connect()
        }
    }

    fun stop() {
        stopped = true
        reconnectJob?.cancel()
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null
    }
}
