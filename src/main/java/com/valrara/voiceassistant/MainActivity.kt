/*
 * The home screen after login: starts and stops AssistantService, shows AppState while visible,
 * and links to the settings screens, the knowledge bases, background music and updates.
 */
package com.valrara.voiceassistant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valrara.voiceassistant.update.UpdateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object {
        private const val REQ_PERMS = 1
        private const val REQ_BGM = 2
    }

    private lateinit var config: Config
    private lateinit var voicePanel: VoicePanel
    private lateinit var btnStartStop: AppCompatButton
    private lateinit var knowledgeContainer: LinearLayout
    private lateinit var bgmContainer: LinearLayout
    private lateinit var btnBgmMode: AppCompatButton
    /**
     * Collectors started in onStart and cancelled in onStop, so AppState is only rendered while
     * the screen is visible.
     */
    private val collectors = mutableListOf<Job>()
    /**
     * The latest music settings. Every change goes through saveBgm, which also stores them and
     * tells the running service.
     */
    private lateinit var bgm: BgmState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        config = Config(this)
        btnStartStop = findViewById(R.id.btnStartStop)
        knowledgeContainer = findViewById(R.id.knowledgeContainer)
        bgmContainer = findViewById(R.id.bgmContainer)
        btnBgmMode = findViewById(R.id.btnBgmMode)

        btnStartStop.setOnClickListener {
            // The label and this choice both follow AppState.running, which the service sets on
            // start and clears in onDestroy.
            if (AppState.running.value) stopAssistant() else startWithPermissions()
        }
        findViewById<AppCompatButton>(R.id.btnAddKnowledge).setOnClickListener {
            startActivity(Intent(this, KnowledgeEditActivity::class.java))
        }
        val swAuto = findViewById<SwitchCompat>(R.id.swBroadcastAuto)
        swAuto.isChecked = config.broadcastMode == "AUTO"
        // The running service reads broadcastMode on each loop turn, so a switch applies without a
        // restart.
        swAuto.setOnCheckedChangeListener { _, on -> config.broadcastMode = if (on) "AUTO" else "MANUAL" }
        link(R.id.btnBroadcast, BroadcastActivity::class.java)
        link(R.id.btnAi, AiActivity::class.java)
        link(R.id.btnDanmakuReply, DanmakuReplyActivity::class.java)
        link(R.id.btnBannedWords, BannedWordsActivity::class.java)
        link(R.id.btnAccount, AccountActivity::class.java)
        val swMic = findViewById<SwitchCompat>(R.id.swMicMute)
        swMic.isChecked = config.micMuteEnabled
        swMic.setOnCheckedChangeListener { _, on -> config.micMuteEnabled = on }

        voicePanel = VoicePanel(this, findViewById(R.id.voicePanelRoot))
        voicePanel.bind()

        bindBgm()

        val swAutoUpdate = findViewById<SwitchCompat>(R.id.swAutoUpdate)
        swAutoUpdate.isChecked = UpdateManager.isAutoCheck(this)
        swAutoUpdate.setOnCheckedChangeListener { _, on -> UpdateManager.setAutoCheck(this, on) }
        findViewById<AppCompatButton>(R.id.btnCheckUpdate).setOnClickListener {
            UpdateManager.check(this, config.backendUrl, "VOICE_ASSISTANT") { info ->
                if (info != null) UpdateManager.showUpdateDialog(this, info)
            }
        }
        if (intent.getBooleanExtra("fresh_login", false)) {
            val name = intent.getStringExtra("login_display_name").orEmpty()
                .ifBlank { intent.getStringExtra("login_username").orEmpty() }
            AppState.log("已登录：$name")
        }
        UpdateManager.maybeCheckOnLaunch(this, config.backendUrl, "VOICE_ASSISTANT")
        CrashReporter.uploadPending(this)
    }

    private fun bindBgm() {
        bgm = BgmStore.load(this)
        findViewById<AppCompatButton>(R.id.btnBgmAdd).setOnClickListener {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
            // If no picker can be opened, the click does nothing.
            runCatching { startActivityForResult(pick, REQ_BGM) }
        }
        btnBgmMode.setOnClickListener {
            // Cycles the play mode through 0, 1, 2 and back to 0.
            saveBgm(bgm.copy(mode = (bgm.mode + 1) % 3))
        }
        val sbVolume = findViewById<SeekBar>(R.id.sbBgmVolume)
        // Volume is stored from 0 to 1 and shown on a 0 to 100 bar. For example, 0.35 shows as 35.
        sbVolume.progress = (bgm.volume * 100).toInt()
        sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are saved, so setting progress from code does not write back.
                if (fromUser) saveBgm(bgm.copy(volume = progress / 100f))
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        val swMute = findViewById<SwitchCompat>(R.id.swBgmMute)
        swMute.isChecked = bgm.muted
        swMute.setOnCheckedChangeListener { _, on -> saveBgm(bgm.copy(muted = on)) }
        val swEnabled = findViewById<SwitchCompat>(R.id.swBgmEnabled)
        swEnabled.isChecked = bgm.enabled
        swEnabled.setOnCheckedChangeListener { _, on -> saveBgm(bgm.copy(enabled = on)) }
        renderBgm()
    }

    /**
     * The single path for music changes: update the field, store it, resync the service if it is
     * running, and redraw.
     */
    private fun saveBgm(state: BgmState) {
        bgm = state
        BgmStore.save(this, state)
        AssistantService.instance?.applyBgm()
        renderBgm()
    }

    private fun renderBgm() {
        btnBgmMode.text = "播放模式：${BgmState.modeLabel(bgm.mode)}"
        bgmContainer.removeAllViews()
        bgm.tracks.forEach { track ->
            val row = TextView(this)
            // The track saved as currentUri is marked as playing.
            row.text = (if (track.uri == bgm.currentUri) "▶ " else "♪ ") + track.name
            row.setPadding(8, 16, 8, 16)
            row.setOnLongClickListener {
                // Removing the playing track clears currentUri, while removing any other track
                // keeps it.
                val current = if (bgm.currentUri == track.uri) null else bgm.currentUri
                saveBgm(bgm.copy(tracks = bgm.tracks - track, currentUri = current))
                true
            }
            bgmContainer.addView(row)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Handles only picker results that carry a URI.
        if (requestCode != REQ_BGM || resultCode != RESULT_OK || uri == null) return
        // Asks for lasting read access so the track can still be opened after a restart. If that
        // fails, the track is added anyway.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // The display name comes from the provider, then the URI's last path segment, then the
        // whole URI.
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: uri.toString()
        // The same URI is never added twice.
        if (bgm.tracks.none { it.uri == uri.toString() }) {
            saveBgm(bgm.copy(tracks = bgm.tracks + BgmTrack(uri.toString(), name)))
        }
    }

    private fun link(id: Int, cls: Class<out Activity>) {
        findViewById<AppCompatButton>(id).setOnClickListener { startActivity(Intent(this, cls)) }
    }

    override fun onResume() {
        super.onResume()
        // These are refreshed on every resume because other screens can change the voice settings
        // and knowledge bases.
        voicePanel.refresh()
        renderKnowledge()
    }

    override fun onStart() {
        super.onStart()
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        val tvStats = findViewById<TextView>(R.id.tvStats)
        val tvDanmaku = findViewById<TextView>(R.id.tvDanmaku)
        val tvLog = findViewById<TextView>(R.id.tvLog)
        // Redraws the counts and the last broadcast together, whichever of the three flows
        // changed.
        fun renderStats() {
            tvStats.text = "已播报 ${AppState.broadcastCount.value} 次 · 弹幕 ${AppState.danmakuTotal.value} 条\n" +
                "最近播报：${AppState.lastBroadcast.value}"
        }
        collectors += lifecycleScope.launch { AppState.status.collect { tvStatus.text = it } }
        collectors += lifecycleScope.launch {
            AppState.running.collect { btnStartStop.text = if (it) "停止助手" else "启动助手" }
        }
        collectors += lifecycleScope.launch { AppState.broadcastCount.collect { renderStats() } }
        collectors += lifecycleScope.launch { AppState.lastBroadcast.collect { renderStats() } }
        collectors += lifecycleScope.launch { AppState.danmakuTotal.collect { renderStats() } }
        collectors += lifecycleScope.launch {
            // Shows the newest 20 chats, newest first.
            AppState.danmaku.collect { tvDanmaku.text = it.takeLast(20).reversed().joinToString("\n") }
        }
        // The music list is re-read when the screen returns and whenever the playing track changes.
        collectors += lifecycleScope.launch { AppState.bgmUri.collect { bgm = BgmStore.load(this@MainActivity); renderBgm() } }
        collectors += lifecycleScope.launch {
            // Shows the newest 50 log lines, newest first.
            AppState.logs.collect { tvLog.text = it.takeLast(50).reversed().joinToString("\n") }
        }
    }

    override fun onStop() {
        // Cancelling and clearing the collectors keeps onStart from stacking duplicates when the
        // screen comes back.
        collectors.forEach { it.cancel() }
        collectors.clear()
        super.onStop()
    }

    override fun onDestroy() {
        voicePanel.release()
        super.onDestroy()
    }

    private fun startWithPermissions() {
        // A runtime notification permission exists only on Android 13 and later. Earlier versions
        // start right away.
        val perms = if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // When permissions are missing, starting continues from onRequestPermissionsResult, granted or not.
        if (missing.isEmpty()) startAssistant()
        else ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMS) startAssistant()
    }

    // The overlay and battery prompts are shown once each (Config flags) and never hold up the start.
    private fun startAssistant() {
        // At most one prompt is shown per start. The battery prompt is considered only when the
        // overlay prompt is not shown this time, because the permission is granted or was already
        // asked for.
        if (!Settings.canDrawOverlays(this) && !config.overlayPrompted) {
            config.overlayPrompted = true
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
        } else if (!config.batteryPrompted &&
            !getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        ) {
            config.batteryPrompted = true
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
        }
        // The service must call startForeground soon after this, which onStartCommand does first
        // thing.
        ContextCompat.startForegroundService(this, Intent(this, AssistantService::class.java))
    }

    private fun stopAssistant() {
        // The service's onDestroy then stops every loop and ends the live session.
        stopService(Intent(this, AssistantService::class.java))
    }

    /**
     * Tapping a row makes that base the active one and redraws. A long press opens it for editing
     * by id.
     */
    private fun renderKnowledge() {
        knowledgeContainer.removeAllViews()
        val activeId = config.activeKnowledge?.id
        config.knowledgeBases.forEach { kb ->
            val row = TextView(this)
            row.text = (if (kb.id == activeId) "● " else "○ ") + kb.name
            row.setPadding(8, 16, 8, 16)
            row.setOnClickListener {
                config.activeKnowledgeId = kb.id
                renderKnowledge()
            }
            row.setOnLongClickListener {
                startActivity(Intent(this, KnowledgeEditActivity::class.java).putExtra(KnowledgeEditActivity.EXTRA_ID, kb.id))
                true
            }
            knowledgeContainer.addView(row)
        }
    }
}
