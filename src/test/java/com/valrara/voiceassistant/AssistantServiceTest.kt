/*
 * Runs AssistantService and DanmakuWsClient under Robolectric against one MockWebServer that acts
 * as the backend, the danmaku relay, the LLM and the TTS endpoint. The fields set what each
 * endpoint answers before a test starts, and every request is recorded for later assertions on
 * paths, headers and bodies. setUp() points Config at the server and seeds a knowledge base. Tests
 * start the service, then poll through waitFor() while the main looper runs, so results posted
 * from background threads reach AppState.
 */
package com.valrara.voiceassistant

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AssistantServiceTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val config = Config(app)
    /**
     * Synchronized because the dispatcher adds from server threads while tests read; paths()
     * copies under the same lock.
     */
    private val requests = Collections.synchronizedList(ArrayList<RecordedRequest>())
    private var heartbeatCode = 200
    private var chats = listOf<String>()
    private var llmAnswer = ""
    /**
     * Number of /ws connections refused with 503 before upgrades are allowed.
     */
    private var wsDrops = 0

    private fun json(body: String) = MockResponse().setBody(body)

    /**
     * A 44-byte header plus 1600 bytes of zero samples: 16 kHz, mono, 16-bit, byte rate 32000,
     * block align 2, so 800 frames or 50 ms of silence.
     */
    private fun wav(): ByteArray {
        val b = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 1600).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(1600)
        return b.array()
    }

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty()
                return when {
                    // Post-decrement: with wsDrops = 1 the first /ws gets 503 and every later one
                    // upgrades, because the counter keeps falling below zero.
                    path == "/ws" && wsDrops-- > 0 -> json("{}").setResponseCode(503)
                    path == "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        // Every new connection sends all chats again, so a reconnect re-delivers
                        // the same messages.
                        override fun onOpen(webSocket: WebSocket, response: Response) { chats.forEach { webSocket.send(it) } }
                        // Answers the client's close frame so the socket closes cleanly.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
                    })
                    path == "/api/app/sessions/start" -> json("""{"session":{"id":"s1"}}""")
                    // The error body is always sent; heartbeatCode decides whether it is a
                    // failure.
                    path.endsWith("/heartbeat") -> json("""{"error":"会话已结束"}""").setResponseCode(heartbeatCode)
                    // Wraps llmAnswer in a chat-completion shape: choices[0].message.content.
                    path == "/v1/chat/completions" -> json(JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", llmAnswer)))).toString())
                    path == "/v1/audio/speech" -> MockResponse().setBody(Buffer().write(wav()))
                    else -> json("{}")
                }
            }
        }
        val base = "http://127.0.0.1:${server.port}"
        config.apply {
            // The token is marked as issued now.
            backendUrl = base; accessToken = "tok"; tokenIssuedAt = System.currentTimeMillis()
            wsUrl = "ws://127.0.0.1:${server.port}/ws"
            llmBaseUrl = "$base/v1"; llmKey = "llm-key"
            ttsBaseUrl = "$base/v1"; ttsKey = "tts-key"; ttsProtocol = "openai-audio"
            // Only anAutoLineIsGeneratedAndSpoken switches this to AUTO.
            broadcastMode = "MANUAL"
            // The discount in this text is what the tests' LLM answers repeat.
            saveKnowledgeBases(listOf(KnowledgeBase("kb", "店铺", "今天上新夏季连衣裙，满199减20。")))
        }
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Polls up to 10 s, idling the main looper each round, then asserts once more so a timeout
     * fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(what())
    }

    private fun paths() = synchronized(requests) { requests.map { it.path.orEmpty() } }

    /**
     * A 404 heartbeat makes the service stop itself and keep the error; destroying it must then
     * send /end, clear running and show that error as status.
     */
    @Test fun startOpensTheSessionAndAFailedHeartbeatStopsIt() {
        heartbeatCode = 404
        val controller = Robolectric.buildService(AssistantService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(AppState.running.value)

        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals("Bearer tok", requests.first { it.path == "/api/app/sessions/start" }.getHeader("Authorization"))
        assertTrue(paths().contains("/api/app/sessions/s1/heartbeat"))
        assertTrue(service.stoppingErrorMessage!!.contains("404"))

        controller.destroy()
        waitFor { paths().contains("/api/app/sessions/s1/end") }
        assertFalse(AppState.running.value)
        assertEquals(service.stoppingErrorMessage, AppState.status.value)
    }

    /**
     * Both chats appear in the danmaku list, but only the question reaches the LLM, and exactly
     * one speech request is made.
     */
    @Test fun aChatThatPassesTheRulesIsAnsweredAndSpokenAndARejectedOneIsNot() {
        llmAnswer = """[{"speaker":"MAIN","text":"连衣裙今天满199减20哦"}]"""
        chats = listOf(
            """{"type":"chat","platform":"douyin","user":"小王","content":"满减活动还有吗？"}""",
            """{"type":"chat","platform":"douyin","user":"小李","content":"哈哈哈哈"}""",
        )
        val controller = Robolectric.buildService(AssistantService::class.java).create().startCommand(0, 1)

        waitFor { AppState.lastBroadcast.value.endsWith("连衣裙今天满199减20哦") && !AppState.broadcasting.value }
        assertTrue(AppState.danmaku.value.containsAll(listOf("小王：满减活动还有吗？", "小李：哈哈哈哈")))
        val asked = requests.filter { it.path == "/v1/chat/completions" }
        assertEquals(1, asked.size)
        assertTrue(asked[0].body.readUtf8().contains("满减活动还有吗"))
        assertEquals(1, paths().count { it == "/v1/audio/speech" })
        controller.destroy()
    }

    /**
     * The first connection is refused and logged as a drop; stop() and start() then run before a
     * reconnect could fire. Waiting 3.5 s afterwards lets any leftover reconnect show up as a
     * third /ws or a repeated chat.
     */
    @Test fun aRelayRestartedWithinTheReconnectDelayForwardsEachChatOnce() {
        wsDrops = 1
        chats = listOf("""{"type":"chat","platform":"douyin","user":"小王","content":"在吗"}""")
        val got = Collections.synchronizedList(ArrayList<String>())
        AppState.logs.value = emptyList()
        val client = DanmakuWsClient(config.wsUrl, CoroutineScope(Dispatchers.Default)) { _, _, content -> got += content }
        client.start()
        waitFor { AppState.logs.value.any { it.contains("弹幕 WS 断开") } }
        client.stop()
        client.start()
        waitFor { got.size == 1 }
        Thread.sleep(3500)
        client.stop()
        assertEquals(listOf("在吗"), got.toList())
        assertEquals(2, paths().count { it == "/ws" })
    }

    @Test fun anAutoLineIsGeneratedAndSpoken() {
        config.broadcastMode = "AUTO"
        llmAnswer = "夏季连衣裙上新啦，满199减20"
        val controller = Robolectric.buildService(AssistantService::class.java).create().startCommand(0, 1)
        val service = controller.get()

        waitFor { AppState.lastBroadcast.value.endsWith("夏季连衣裙上新啦，满199减20") && !AppState.broadcasting.value }
        assertEquals(1, service.autoStageIndex)
        assertEquals(listOf("夏季连衣裙上新啦，满199减20"), service.autoRecent)
        assertTrue(paths().contains("/v1/audio/speech"))
        controller.destroy()
    }

    /**
     * Each track lasts 1000 ms here, so after 1.5 s of looper time playback has moved from a to b;
     * the row markers and the stored currentUri follow it.
     */
    @Test fun thePlayingBackgroundTrackIsRecordedAndMarkedOnTheHomeScreen() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        BgmStore.save(app, BgmState(tracks = listOf(BgmTrack("file:///a.mp3", "a"), BgmTrack("file:///b.mp3", "b")), enabled = true))
        val controller = Robolectric.buildService(AssistantService::class.java).create().startCommand(0, 1)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun rows() = home.findViewById<LinearLayout>(R.id.bgmContainer).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } }

        waitFor { rows() == listOf("▶ a", "♪ b") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        waitFor { rows() == listOf("♪ a", "▶ b") }
        assertEquals("file:///b.mp3", BgmStore.load(app).currentUri)
        controller.destroy()
    }

    /**
     * reply() uses a new user and moves the clock 100 s per call, so only the content rules decide
     * these cases.
     */
    @Test fun replyRules() {
        val service = Robolectric.buildService(AssistantService::class.java).create().get()
        var now = 1_000_000L
        fun reply(content: String, user: String = "u${now}", platform: String = "douyin") =
            service.shouldReply(config, platform, user, content, now).also { now += 100_000 }
        config.bannedWords = "微信"
        config.danmakuReplyIgnoreUsers = "机器人"
        config.danmakuReplyIgnoreKeywords = "广告"
        config.danmakuReplyPlatforms = "douyin"

        assertFalse(reply("加个微信吗？"))
        assertFalse(reply("发货快吗？", user = "机器人"))
        assertFalse(reply("广告位多少钱？"))
        assertFalse(reply("？"))
        assertFalse(reply("发货快吗？", platform = "kuaishou"))
        assertFalse(reply("哈哈哈哈"))
        // Laughter is refused in the default mode, a mention of the host is accepted, and mode
        // "all" accepts the laughter too.
        assertTrue(reply("@主播 看看这个"))
        config.danmakuReplyMode = "all"
        assertTrue(reply("哈哈哈哈"))
        config.danmakuReplyEnabled = false
        assertFalse(reply("今天几点下播？"))
        config.danmakuReplyEnabled = true

        // Interval, per-user cooldown, per-minute cap and the dedup window.
        config.danmakuReplyIntervalSec = 5; config.danmakuReplyUserCooldownSec = 60
        config.danmakuReplyMaxPerMinute = 2; config.danmakuReplyDedupSec = 600
        now += 1_000_000
        // With a 5 s interval, 60 s cooldown, cap 2 per minute and 600 s dedup: a at 0 s passes; b
        // at 1 s hits the interval; a at 10 s hits its cooldown; b at 20 s passes; c at 30 s hits
        // the cap; c at 90 s repeats the first text; c at 100 s passes.
        assertTrue(service.shouldReply(config, "douyin", "a", "第一条弹幕", now))
        assertFalse(service.shouldReply(config, "douyin", "b", "第二条弹幕", now + 1_000))
        assertFalse(service.shouldReply(config, "douyin", "a", "第三条弹幕", now + 10_000))
        assertTrue(service.shouldReply(config, "douyin", "b", "第四条弹幕", now + 20_000))
        assertFalse(service.shouldReply(config, "douyin", "c", "第五条弹幕", now + 30_000))
        assertFalse(service.shouldReply(config, "douyin", "c", "第一条弹幕", now + 90_000))
        assertTrue(service.shouldReply(config, "douyin", "c", "第六条弹幕", now + 100_000))
    }
}
