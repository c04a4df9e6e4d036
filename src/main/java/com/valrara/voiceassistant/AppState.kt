/*
 * Holds process-wide MutableStateFlows that screens can collect and other code writes through the
 * helper functions. List and counter writes go through update, so concurrent read-modify-write
 * calls do not lose entries. The log and danmaku lists are trimmed to their most recent items.
 */
package com.valrara.voiceassistant

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// 进程内共享状态。
object AppState {
    val status = MutableStateFlow("未启动")
    // 弹幕历史（最近 100 条）
    val danmaku = MutableStateFlow(listOf<String>())
    /**
     * Counts every addDanmaku call, so it keeps growing after the danmaku list stops at 100.
     */
    val danmakuTotal = MutableStateFlow(0)
    val logs = MutableStateFlow(listOf<String>())
    val running = MutableStateFlow(false)
    val broadcasting = MutableStateFlow(false)

    // 累计播报次数 + 最近一条内容
    val broadcastCount = MutableStateFlow(0)
    val lastBroadcast = MutableStateFlow("")

    val speakingText = MutableStateFlow("")

    // 正在播放的背景音乐 uri
    val bgmUri = MutableStateFlow<String?>(null)

    // 追加带时间戳的日志，只保留最近 200 条
    fun log(line: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        Log.d("VoiceAssistant", line)
        // takeLast(200) drops the oldest entry first: adding the 201st line removes the first.
        logs.update { (it + "$ts $line").takeLast(200) }
    }

    fun setStatus(text: String) { status.value = text }

    fun addDanmaku(line: String) {
        danmaku.update { (it + line).takeLast(100) }
        danmakuTotal.update { it + 1 }
    }

    fun noteBroadcast(text: String, hostName: String = "") {
        // For example, ("hi", "A") stores "A：hi", while a blank hostName stores "hi".
        lastBroadcast.value = if (hostName.isBlank()) text else "$hostName：$text"
        broadcastCount.update { it + 1 }
    }
}
