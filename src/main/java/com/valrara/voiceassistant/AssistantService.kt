/*
 * The assistant's foreground service. Starting opens a live session (StartAssistantJob); after
 * it, setupAfterSession syncs the model config and hosts, keeps the heartbeat, listens to the
 * danmaku relay, answers the chats that Config's reply rules let through, runs the auto or manual
 * broadcast loops, plays background music and feeds the overlay. Stopping ends the session.
 */
package com.valrara.voiceassistant

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.widget.Toast

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AssistantService : Service() {

    /**
     * Snapshot of what the overlay shows; setupAfterSession combines the four AppState flows in
     * this order: status, broadcasting, speaking text, last broadcast.
     */
    data class OverlayState(val status: String, val broadcasting: Boolean, val speakingText: String, val lastText: String)

    /**
     * One manual script ready to play. Its fields match playBroadcast's parameters. The voice
     * settings are read from the speaker host when scriptLoop builds the item, so a host edited
     * later does not change an item already built.
     */
    data class BroadcastItem(
        val text: String,
        val rewrite: Boolean,
        val voiceId: String?,
        val speed: Float?,
        val emotion: String?,
        val hostName: String,
        val language: String?,
        val personaPrompt: String?,
    )

    companion object {
        private const val CHANNEL_ID = "assistant"
        private const val NOTIFICATION_ID = 1
        /**
         * The auto stage index wraps at this count, so after stage 9 comes stage 0.
         */
        private const val STAGES = 10
        /**
         * Substrings that mark a chat as a question. In shouldReply, a match lets a chat through
         * even when it hits no keyword and the mode is not "all". Unlike the keyword lists, these
         * are matched case-sensitively.
         */
        private val QUESTION_HINTS = listOf("?", "？", "吗", "呢", "么", "怎么", "多少", "什么", "几", "哪", "能不能", "有没有", "可以")

        /** 正在运行的服务（未运行为 null）。 */
        @Volatile var instance: AssistantService? = null

        /**
         * Passes the app's foreground state to the running service's overlay. It does nothing when
         * no service is running or its overlay is null.
         */
        fun onAppForeground(fg: Boolean) {
            instance?.overlay?.setAppForeground(fg)
        }
    }

    /**
     * Main-thread scope for all of the service's loops. SupervisorJob keeps one failing child from
     * cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serialises speech. Replies, auto segments and manual scripts all go through speak, so only
     * one line plays at a time and one holder sets and clears the mic mute and music ducking.
     */
    private val speakLock = Mutex()
    /**
     * Rendezvous channel with no buffer. scriptLoop's send suspends until a receiver takes the
     * item, so scripts are not piled up ahead of playback.
     */
    private val broadcastQueue = Channel<BroadcastItem>()
    private lateinit var config: Config
    private lateinit var tts: TtsPlayer
    private var bgm: BgmPlayer? = null
    private var danmakuClient: DanmakuWsClient? = null
    /**
     * The reply in progress. While it is active, onChat drops new chats, so at most one reply is
     * generated at a time.
     */
    private var replyJob: Job? = null

    /**
     * Makes a repeated start intent a no-op, so a second live session is never opened while one
     * runs.
     */
    var running = false
    /**
     * The heartbeat loop exits when this is null, and onDestroy ends the session it names.
     */
    var liveSessionId: String? = null
    /**
     * When this is set before stopSelf, onDestroy shows it as the status and a toast instead of
     * the plain stopped status.
     */
    var stoppingErrorMessage: String? = null
    var overlay: AssistantOverlay? = null

    /**
     * The stage the next auto segment is generated for, from 0 to STAGES-1. generate passes it for
     * chat replies too.
     */
    var autoStageIndex = 0
    /**
     * Counts the auto segments produced; it only grows.
     */
    var autoSegmentIndex = 0
    /**
     * Text of the most recent successfully spoken lines, oldest first, kept to at most 20. It is
     * passed to generation as recent context.
     */
    val autoRecent = ArrayList<String>()
    /**
     * Incremented for every prefetch launched, so each prefetch carries a distinct token.
     */
    var autoPrefetchToken = 0
    /**
     * -1 means no prefetch. autoLoop uses autoPrefetchLines only when this and autoPrefetchSegment
     * match the current stage and segment.
     */
    var autoPrefetchStage = -1
    var autoPrefetchSegment = -1
    /**
     * Lines prepared ahead of time. autoLoop clears this every time it reads it, whether or not
     * the lines were used.
     */
    var autoPrefetchLines: List<HostLine>? = null

    // 弹幕回复规则的状态
    private var lastReplyAt = 0L
    /**
     * The last reply time for each user name, used by the per-user cooldown.
     */
    private val userReplyAt = HashMap<String, Long>()
    /**
     * The reply times from the last minute, pruned on each check, used by the per-minute cap.
     */
    private val replyTimes = ArrayList<Long>()
    /**
     * The last reply time for each trimmed chat text, used by the duplicate window.
     */
    private val recentContents = HashMap<String, Long>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        config = Config(this)
        tts = TtsPlayer(this)
    }

    /**
     * startForeground runs first on every start, repeated intents included, so the service meets
     * the foreground-service start requirement before any early return.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        if (running) return START_STICKY
        running = true
        instance = this
        AppState.running.value = true
        config.assistantWasRunning = true
        AppState.setStatus("正在创建直播会话...")
        // The overlay's stop action calls stopSelf, which leads to onDestroy and ends the session.
        overlay = AssistantOverlay(
            this,
            onOpenApp = { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
            onStopAssistant = { stopSelf() },
        ).apply { setRunning(true) }
        // Session creation runs on the IO dispatcher. The job gets this service and the same
        // Config.
        scope.launch(Dispatchers.IO) { StartAssistantJob(MofaApiClient(config), this@AssistantService, config).execute() }
        return START_STICKY
    }

    /**
     * Creates the low-importance channel on API 26 and later, then builds the ongoing
     * notification. Creating the channel again on a later start leaves the existing channel in
     * place.
     */
    private fun notification() = run {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "语音助手", NotificationManager.IMPORTANCE_LOW))
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("语音助手运行中")
            .setOngoing(true)
            .build()
    }

    /**
     * Every coroutine started here lives in scope, so all of them end when onDestroy cancels it.
     * The first coroutine runs the model and host syncs in sequence, and a failure in one is
     * logged without skipping the other.
     */
    fun setupAfterSession(config: Config, api: MofaApiClient) {
        AppState.setStatus("监听中")
        AppState.log("直播会话已创建")
        scope.launch(Dispatchers.IO) {
            runCatching { api.refreshModelConfig() }.onFailure { AppState.log("同步模型配置失败：${it.message}") }
            runCatching {
                val (version, hosts) = api.fetchVoiceHosts()
                // Server hosts replace the local ones only when they are newer. For example, a
                // local version of 3 applies server version 4 but keeps its own hosts if the
                // server also sends 3. A null host list is ignored.
                if (hosts != null && version > config.hostsServerVersion) {
                    config.applyHostsJson(hosts)
                    config.hostsServerVersion = version
                }
            }.onFailure { AppState.log("同步主播配置失败：${it.message}") }
        }
        // 心跳：会话失效（非 200）即停止助手
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                val sid = liveSessionId ?: break
                // A call that throws counts as 200, so a network error keeps the assistant
                // running. Only a reply with a different code stops it.
                val code = runCatching { api.heartbeatCode(sid) }.getOrDefault(200)
                if (code != 200) {
                    // The message and stopSelf are handled on the main thread, where onDestroy
                    // reads the message.
                    withContext(Dispatchers.Main) {
                        stoppingErrorMessage = "直播会话已失效（$code），助手已停止"
                        stopSelf()
                    }
                    break
                }
                // The session is checked every 30 seconds.
                delay(30_000)
            }
        }
        // Each chat is handled in a main-thread coroutine, so the reply-rule state in shouldReply
        // is only touched from the main thread.
        danmakuClient = DanmakuWsClient(config.wsUrl, scope) { platform, user, content ->
            scope.launch { onChat(platform, user, content) }
        }.also { it.start() }
        // BroadcastPlayer gets the queue that scriptLoop fills, together with this service.
        scope.launch { BroadcastPlayer(broadcastQueue, this@AssistantService).execute(this) }
        // Both loops run all the time and check broadcastMode on every turn, so switching modes
        // needs no restart.
        scope.launch { autoLoop() }
        scope.launch { scriptLoop() }
        bgm = BgmPlayer(this).also {
            // The playing track is remembered as currentUri, so the home screen marks it and a restart resumes it.
            it.onTrackChanged = { uri ->
                BgmStore.save(this, BgmStore.load(this).copy(currentUri = uri))
                AppState.bgmUri.value = uri
            }
            // Applies the stored music settings with autoplay at start. applyBgm repeats the same
            // sync when settings change.
            it.sync(BgmStore.load(this), autoPlay = true)
        }
        scope.launch {
            // The overlay state is recomputed whenever any one of the four values changes.
            combine(AppState.status, AppState.broadcasting, AppState.speakingText, AppState.lastBroadcast) { s, b, sp, l ->
                OverlayStateCombiner()(s, b, sp, l)
            }.collect(OverlayStateCollector(this@AssistantService))
        }
    }

    /** 背景音乐设置变化后由界面调用。 */
    fun applyBgm() {
        bgm?.sync(BgmStore.load(this), autoPlay = true)
    }

    /**
     * Every chat is logged. While a reply is still running, the rules are not even checked, so a
     * dropped chat does not use up a cooldown, the minute's quota or the duplicate window.
     */
    private fun onChat(platform: String, user: String, content: String) {
        AppState.addDanmaku("$user：$content")
        if (replyJob?.isActive == true || !shouldReply(config, platform, user, content, System.currentTimeMillis())) return
        // GenerateRequest gets the chat text and its author.
        replyJob = scope.launch { GenerateRequest(content, this@AssistantService, user).execute() }
    }

    /** 弹幕回复规则；放行时记下本次回复。 */
    internal fun shouldReply(config: Config, platform: String, user: String, content: String, now: Long): Boolean {
        val text = content.trim()
        if (!config.danmakuReplyEnabled || !config.danmakuPlatformAllowed(platform)) return false
        if (config.containsBannedWord(text)) return false
        if (user in config.replyLines(config.danmakuReplyIgnoreUsers)) return false
        // Ignore keywords and trigger keywords match case-insensitively anywhere in the trimmed
        // text.
        if (config.replyLines(config.danmakuReplyIgnoreKeywords).any { text.contains(it, true) }) return false
        // Length is counted after trimming, in UTF-16 chars.
        if (text.length < config.danmakuReplyMinChars) return false
        val mentioned = config.danmakuReplyMention && config.replyLines(config.danmakuReplyMentionKeywords).any { text.contains(it, true) }
        val triggered = config.replyLines(config.danmakuReplyKeywords).any { text.contains(it, true) }
        val question = QUESTION_HINTS.any { text.contains(it) }
        // A chat passes this step if it mentions the host, hits a keyword, contains a question
        // hint, or the mode is "all". For example, outside "all" mode, "主播好" with no keyword is
        // dropped, while "主播好吗" passes because of 吗.
        if (!mentioned && !triggered && config.danmakuReplyMode != "all" && !question) return false
        // Global gap between replies. With 10 s, a chat 9 s after the last reply is dropped.
        // lastReplyAt starts at 0, so the first chat is never held back by this check.
        if (now - lastReplyAt < config.danmakuReplyIntervalSec * 1000L) return false
        // A user with no earlier reply counts as last answered at time 0.
        if (now - (userReplyAt[user] ?: 0L) < config.danmakuReplyUserCooldownSec * 1000L) return false
        // Keeps only times under 60 s old, which makes the cap a sliding minute. With a cap of 3
        // and replies at 0, 10 and 20 s, the next reply can pass from 60 s on.
        replyTimes.removeAll { now - it >= 60_000 }
        if (replyTimes.size >= config.danmakuReplyMaxPerMinute) return false
        // Unseen text defaults to a time far in the past, so it passes. The same trimmed text
        // within the dedup window is dropped.
        if (now - (recentContents[text] ?: -1_000_000_000L) < config.danmakuReplyDedupSec * 1000L) return false
        lastReplyAt = now
        userReplyAt[user] = now
        replyTimes += now
        recentContents[text] = now
        return true
    }

    /**
     * Replies (question non-null) use the current auto stage and segment with the reply character
     * limit, which falls back to 200 when the limit is 0 or less. Lines are spoken with an empty
     * default emotion, so each host's own emotion applies if it has one.
     */
    suspend fun generate(question: String?, author: String) {
        val hosts = config.enabledHosts()
        AppState.setStatus(if (question != null) "正在回复 $author" else "正在生成")
        val maxChars = config.danmakuReplyMaxChars.takeIf { it > 0 } ?: 200
        // A snapshot of autoRecent is passed because speak keeps appending to the live list.
        val (lines, reason) = lines(config, hosts, autoStageIndex, autoSegmentIndex, maxChars, autoRecent.toList(), question, author)
        if (lines.isEmpty()) {
            AppState.setStatus(reason.ifBlank { "生成失败" })
            return
        }
        speakLines(lines, hosts, "")
        AppState.setStatus("监听中")
    }

    /**
     * Auto segments pass no question and no author, and take their length from broadcastAutoChars.
     */
    suspend fun generateAutoLines(config: Config, hosts: List<HostProfile>, stage: Int, segment: Int, recent: List<String>): Pair<List<HostLine>, String> =
        lines(config, hosts, stage, segment, config.broadcastAutoChars, recent, null, null)

    /**
     * Several hosts, or any chat question, go to the dialogue call. A single host with no question
     * gets one segment attributed to the main host. Lines not already in their host's language are
     * translated, keeping the original text when translation returns null. Lines with banned words
     * are dropped, so the result can be empty alongside a reason.
     */
    private suspend fun lines(
        config: Config, hosts: List<HostProfile>, stage: Int, segment: Int, maxChars: Int,
        recent: List<String>, question: String?, author: String?,
    ): Pair<List<HostLine>, String> = withContext(Dispatchers.IO) {
        val llm = LlmClient(config)
        // The main host is the one with role MAIN, or the first host when none has it.
        val main = hosts.firstOrNull { it.role == "MAIN" } ?: hosts.first()
        val (raw, reason) = if (hosts.size > 1 || question != null) {
            llm.generateHostDialogue(hosts, stage, maxChars, recent, question, author, segment)
        } else {
            val (text, why) = llm.generateAutoSegment(stage, maxChars, recent, segment, main.language, main.personaPrompt)
            text?.let { listOf(HostLine(main.id, it)) } to why
        }
        val out = raw.orEmpty().map { line ->
            val lang = (hosts.firstOrNull { it.id == line.hostId } ?: main).language
            if (Languages.looksLikeTarget(line.text, lang)) line else line.copy(text = llm.translate(line.text, lang) ?: line.text)
        }.filterNot { config.containsBannedWord(it.text) }
        // A null reason becomes an empty string, which callers test with isBlank.
        out to reason.orEmpty()
    }

    /**
     * Lines are spoken in order, and a failed line does not stop the ones after it. An unknown
     * host id falls back to config.mainHost(). A non-blank host emotion overrides the emotion
     * passed in.
     */
    private suspend fun speakLines(lines: List<HostLine>, hosts: List<HostProfile>, emotion: String) {
        for (line in lines) {
            val h = hosts.firstOrNull { it.id == line.hostId } ?: config.mainHost()
            speak(line.text, h.voiceId, h.speed, h.emotion.ifBlank { emotion }, h.displayName, h.language)
        }
    }

    /**
     * Returns whether TTS reported success. While holding the lock it ducks the music, mutes the
     * mic if enabled and sets the speaking flags. The finally block undoes all of them even when
     * tts.speak throws or the coroutine is cancelled.
     */
    private suspend fun speak(text: String, voiceId: String?, speed: Float?, emotion: String?, hostName: String, language: String?): Boolean =
        speakLock.withLock {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mute = config.micMuteEnabled
            AppState.speakingText.value = text
            AppState.broadcasting.value = true
            bgm?.setDucked(true)
            if (mute) audio.isMicrophoneMute = true
            val ok = try {
                // A blank voice id is passed as null.
                tts.speak(text, config, voiceId?.ifBlank { null }, speed, emotion, language)
            } finally {
                if (mute) audio.isMicrophoneMute = false
                bgm?.setDucked(false)
                AppState.broadcasting.value = false
                AppState.speakingText.value = ""
            }
            // Only lines that were actually spoken count toward the last-broadcast record and the
            // recent context.
            if (ok) {
                AppState.noteBroadcast(text, hostName)
                autoRecent += text
                // Drops the oldest entries until at most 20 remain.
                while (autoRecent.size > 20) autoRecent.removeAt(0)
            }
            ok
        }

    /**
     * A rewrite that returns null falls back to the original text. A line that contains a banned
     * word after rewriting is skipped without a message. broadcastTotal counts only lines that TTS
     * reports as spoken.
     */
    suspend fun playBroadcast(text: String, rewrite: Boolean, voiceId: String?, speed: Float?, emotion: String?, hostName: String, language: String?, personaPrompt: String?) {
        val line = if (!rewrite) text else withContext(Dispatchers.IO) {
            LlmClient(config).rewrite(text, config.broadcastRewriteLevel, language, personaPrompt)
        } ?: text
        if (config.containsBannedWord(line)) return
        if (speak(line, voiceId, speed, emotion, hostName, language)) config.broadcastTotal = config.broadcastTotal + 1
    }

    /** 自动播报：按环节生成台词，边播边预生成下一段。 */
    private suspend fun autoLoop() {
        while (scope.isActive) {
            // In any mode other than AUTO, the loop just polls once a second.
            if (config.broadcastMode != "AUTO") { delay(1000); continue }
            val hosts = config.enabledHosts()
            val stage = autoStageIndex
            // Prefetched lines are used only if they were made for exactly this stage and segment.
            // The slot is cleared either way, so lines made for an older position are never
            // reused.
            val prefetched = autoPrefetchLines?.takeIf { autoPrefetchStage == stage && autoPrefetchSegment == autoSegmentIndex }
            autoPrefetchLines = null
            // An empty result with a reason shows the reason as the status. The loop then waits
            // the interval and retries the same stage, because the indices advance only on
            // success.
            val lines = prefetched ?: AutoLineGenerator(this, config, hosts).execute().let { (l, why) ->
                if (l.isEmpty() && why.isNotBlank()) AppState.setStatus(why)
                l
            }
            if (lines.isNotEmpty()) {
                // The indices advance before speaking so the prefetch targets the next segment.
                // For example, stage 9 and segment 5 become stage 0 and segment 6.
                autoStageIndex = (stage + 1) % STAGES
                autoSegmentIndex++
                val token = ++autoPrefetchToken
                val next = autoStageIndex to autoSegmentIndex
                // The prefetch for the next segment runs while these lines are being spoken.
                scope.launch { autoPrefetch(token, this@AssistantService, next.first, next.second, hosts) }
                // The emotion comes from the stage that was just generated, not from the next one.
                speakLines(lines, hosts, LiveVoice.stageEmotion(stage))
                AppState.setStatus("监听中")
            }
            // The wait starts only after all the lines have been spoken.
            delay(config.broadcastAutoIntervalSec * 1000L)
        }
    }

    /** 手动文稿：轮流把启用的文稿交给播报队列。 */
    private suspend fun scriptLoop() {
        // Round-robin counter, taken modulo the current number of enabled scripts, so adding or
        // removing scripts shifts which one comes next.
        var next = 0
        while (scope.isActive) {
            val scripts = config.getBroadcastScriptList().filter { it.enabled }
            // Scripts are sent only in manual mode, with broadcasting enabled and at least one
            // script enabled. Otherwise the loop just waits.
            if (config.broadcastMode != "AUTO" && config.broadcastEnabled && scripts.isNotEmpty()) {
                val s = scripts[next++ % scripts.size]
                // The speaker is looked up among all hosts, enabled or not, and falls back to the
                // main host.
                val h = config.hosts.firstOrNull { it.id == s.speakerId } ?: config.mainHost()
                // send suspends until a receiver takes the item, so the delay below starts only
                // after the hand-off.
                broadcastQueue.send(BroadcastItem(s.text, config.broadcastRewrite, h.voiceId, h.speed, h.emotion, h.displayName, h.language, h.personaPrompt))
            }
            // Uses the configured interval when it is switched on, otherwise one second.
            delay(if (config.broadcastIntervalEnabled) config.broadcastIntervalSec * 1000L else 1000L)
        }
    }

    /**
     * The scope is cancelled first so no loop starts new speech, then the players and the overlay
     * are released.
     */
    override fun onDestroy() {
        running = false
        // Clears the static reference only if it still points to this instance.
        if (instance === this) instance = null
        AppState.running.value = false
        scope.cancel()
        danmakuClient?.stop()
        tts.shutdown()
        bgm?.release()
        overlay?.setRunning(false)
        overlay?.destroy()
        overlay = null
        // Ending the session is a network call made after the scope has been cancelled, so it runs
        // on a plain thread.
        liveSessionId?.let { sid -> Thread { MofaApiClient(config).endLiveSession(sid) }.start() }
        liveSessionId = null
        // null means a normal stop, which shows the plain stopped status.
        val msg = stoppingErrorMessage
        config.assistantWasRunning = false
        if (msg != null) {
            AppState.setStatus(msg)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        } else {
            AppState.setStatus("已停止")
        }
        AppState.log("助手已停止")
        super.onDestroy()
    }
}
