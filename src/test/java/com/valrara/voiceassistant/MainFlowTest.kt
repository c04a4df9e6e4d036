/*
 * Follows the main user path against a MockWebServer: logging in, opening the main screen,
 * starting the assistant service and stopping it. It also checks how knowledge base rows react to
 * clicks. Network results come back asynchronously, so the test polls: it idles the main looper to
 * run posted work and sleeps so that background calls can finish, giving up after ten seconds.
 * Each test builds its own Config over the Robolectric application and changes it before building
 * any activity.
 */
package com.valrara.voiceassistant

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val config = Config(app)

    @After fun tearDown() = server.shutdown()

    @Test fun loginLandsOnMainWhichStartsAndStopsTheAssistant() {
        // A dispatcher answers each request by path, so the order of the login, profile and
        // session-start calls does not matter; any other path gets "{}".
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                when (request.path) {
                    "/api/auth/login" -> """{"accessToken":"a1","refreshToken":"r1"}"""
                    "/api/auth/me" -> """{"user":{"id":"7","username":"anchor01","displayName":"小美","role":"USER"}}"""
                    "/api/app/sessions/start" -> """{"session":{"id":"s9"}}"""
                    else -> "{}"
                }
            )
        }
        config.backendUrl = "http://127.0.0.1:${server.port}"
        config.broadcastMode = "MANUAL"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUser).setText("anchor01")
        login.findViewById<EditText>(R.id.etPass).setText("secret")
        // The click only starts the login, and the next screen appears later.
        login.findViewById<View>(R.id.btnLogin).performClick()

        var next: Intent? = null
        val until = System.currentTimeMillis() + 10_000
        // nextStartedActivity is consumed when it is read, so it is polled until it is non-null;
        // if the loop times out, next stays null and the !! below fails.
        while (next == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
            next = shadowOf(login).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The display name comes from the /api/auth/me reply, and the access token comes from the
        // login reply.
        assertEquals("小美", next.getStringExtra("login_display_name"))
        assertEquals("小美", config.backendDisplayName)
        assertEquals("a1", config.accessToken)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Built from the intent the login screen sent, so the main screen gets its extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        main.findViewById<View>(R.id.btnStartStop).performClick()
        // Robolectric only records the start request; the service is then built by hand from that
        // same intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(AssistantService::class.java.name, start.component!!.className)

        // Runs onCreate and then onStartCommand with flags 0 and startId 1.
        val service = Robolectric.buildService(AssistantService::class.java, start).create().startCommand(0, 1)
        val until2 = System.currentTimeMillis() + 10_000
        // Waits for the session id "s9" from the sessions/start reply to be stored on the service.
        while (service.get().liveSessionId == null && System.currentTimeMillis() < until2) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertEquals("s9", service.get().liveSessionId)
        assertTrue(AppState.running.value)
        // A second click on the same button stops the service, which Robolectric records as a
        // stopped service.
        main.findViewById<View>(R.id.btnStartStop).performClick()
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
    }

    /**
     * No responses are queued here, since this flow is checked only through Config and intents.
     */
    @Test fun aKnowledgeBaseOpensFromTheListAndBecomesActive() {
        config.backendUrl = "http://127.0.0.1:${server.port}"
        config.saveKnowledgeBases(listOf(KnowledgeBase("kb1", "服装", "连衣裙"), KnowledgeBase("kb2", "美妆", "口红")))
        config.activeKnowledgeId = "kb1"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<LinearLayout>(R.id.knowledgeContainer)
        // Finds the second base's row by its name; single fails if no row or more than one row
        // matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text.contains("美妆") }

        // A long click opens the editor for that row's id and leaves the active base unchanged.
        row.performLongClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(KnowledgeEditActivity::class.java.name, open.component!!.className)
        assertEquals("kb2", open.getStringExtra(KnowledgeEditActivity.EXTRA_ID))

        row.performClick()
        // A plain click makes the clicked row's base the active one in Config, replacing kb1.
        assertEquals("kb2", config.activeKnowledge!!.id)
    }
}
