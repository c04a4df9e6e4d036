/*
 * Checks that an uncaught exception is sent to the backend as a crash report. The test points
 * Config at a local MockWebServer with a token and username, passes an exception to the
 * process-wide default uncaught-exception handler, and then reads the one recorded request. It
 * checks the request's path, bearer header and JSON fields. Config must be filled in before the
 * handler runs, because the report's detail is expected to carry the server URL and user taken
 * from it.
 */
package com.valrara.voiceassistant

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val server = MockWebServer()

    /**
     * Shut down after each test so the port is freed.
     */
    @After fun tearDown() = server.shutdown()

    @Test fun crashReportReachesTheBackendWithVersionServerAndUser() {
        val app = RuntimeEnvironment.getApplication()
        server.enqueue(MockResponse().setBody("{}"))
        val base = "http://127.0.0.1:${server.port}"
        // The report's detail is later checked for base and the username set here.
        Config(app).apply { backendUrl = base; accessToken = "tok"; backendUsername = "anchor01" }

        // VoiceApp installed the handler when the application was created.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        // Waits up to five seconds for the report to arrive; if none comes, the !! fails the test.
        val req = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/app/report", req.path)
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        val body = JSONObject(req.body.readUtf8())
        assertEquals("CRASH", body.getString("type"))
        assertTrue(body.getString("message").contains("IllegalStateException: boom"))
        val detail = body.getString("detail")
        // The detail must hold the build's version in this exact form.
        assertTrue(detail.contains("version: 1.0 (1)"))
        assertTrue(detail.contains("server: $base"))
        assertTrue(detail.contains("user: anchor01"))
    }
}
