/*
 * Drives a voice settings panel that lists enabled hosts with their voice name and speed, shows
 * cache statistics, and wires buttons to host management, cloning, cache clearing and test
 * playback. bind is called once to set up the panel. It renders right away from the cached
 * catalog, then loads the catalog on a background thread and renders again on the UI thread so
 * voice names update. The panel owns its TtsPlayer, which release shuts down.
 */
package com.valrara.voiceassistant

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.Locale

class VoicePanel(
    private val activity: AppCompatActivity,
    private val root: View,
) {
    private val config = Config(activity)
    private val player = TtsPlayer(activity)
    private val tvCurrent = root.findViewById<TextView>(R.id.tvVoicePanelCurrent)
    private val tvCache = root.findViewById<TextView>(R.id.tvVoicePanelCache)
    private val btnTest = root.findViewById<AppCompatButton>(R.id.btnVoicePanelTest)

    /**
     * Blocks overlapping test playbacks together with the disabled button. It is only touched on
     * the main thread.
     */
    private var testing = false

    fun bind() {
        root.findViewById<AppCompatButton>(R.id.btnVoicePanelChange).setOnClickListener {
            activity.startActivity(Intent(activity, HostsActivity::class.java))
        }
        root.findViewById<AppCompatButton>(R.id.btnVoicePanelClone).setOnClickListener {
            activity.startActivity(Intent(activity, VoiceCloneActivity::class.java))
        }
        root.findViewById<View>(R.id.btnVoicePanelClear).setOnClickListener {
            player.clearCache()
            refresh()
            Toast.makeText(activity, "语音缓存已清除", Toast.LENGTH_SHORT).show()
        }
        btnTest.setOnClickListener { testVoice() }
        refresh()
        // A plain thread is used because VoiceCatalog.load blocks. Its failures are ignored, and
        // the refresh then shows whatever the cache holds. The isFinishing check skips updating an
        // activity that is closing.
        Thread {
            runCatching { VoiceCatalog.load(activity, config) }
            activity.runOnUiThread {
                if (!activity.isFinishing) {
                    refresh()
                }
            }
        }.start()
    }

    fun refresh() {
        val hosts = config.enabledHosts()
        tvCurrent.text = if (hosts.isEmpty()) {
            "还没有主播，点下面「管理主播阵容」添加"
        } else {
            // Each host gets one line. Locale.US keeps a dot decimal, so a speed of 1.0 prints as
            // 1.00x.
            hosts.joinToString("\n") { h ->
                val roleLabel = HostRoles.shortLabel(h.role)
                "$roleLabel ${h.displayName} · ${VoiceCatalog.nameOf(config, h.voiceId)} · ${String.format(Locale.US, "%.2fx", h.speed)}"
            }
        }
        val (count, bytes) = player.cacheStats()
        // The byte count is converted to megabytes, so 1572864 bytes shows as 1.50 MB.
        tvCache.text = String.format("已缓存 %d 条 · %.2f MB", count, bytes / 1024.0 / 1024.0)
    }

    fun release() {
        player.shutdown()
    }

    private fun testVoice() {
        if (testing) {
            return
        }
        // The key is checked before the button is disabled, so a missing key only shows a toast.
        if (config.ttsKey.isBlank()) {
            Toast.makeText(activity, "请先在「设置 → AI 接入」填写 TTS Key", Toast.LENGTH_SHORT).show()
            return
        }
        testing = true
        btnTest.isEnabled = false
        // The coroutine is tied to the activity's lifecycle. Its finally block restores the button
        // and flag even on cancellation or an exception, and it refreshes the cache statistics
        // after the attempt.
        activity.lifecycleScope.launch {
            try {
                val main = config.mainHost()
                val text = Languages.testText(main.language)
                val ok = player.speak(
                    text = text,
                    config = config,
                    voiceId = main.voiceId,
                    speedOverride = main.speed,
                    emotionOverride = main.emotion,
                    languageOverride = main.language,
                )
                // Only a false result shows this toast. An exception skips it and still runs
                // finally.
                if (!ok) {
                    Toast.makeText(activity, "试听失败：检查 TTS Key 或主播音色", Toast.LENGTH_LONG).show()
                }
            } finally {
                btnTest.isEnabled = true
                testing = false
                refresh()
            }
        }
    }
}
