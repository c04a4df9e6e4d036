/*
 * Checks that OkHttpDns resolves names through a DNS-over-HTTPS endpoint read from the "voice"
 * preferences key doh_url, keeping only A records. When the reply has no answers, it falls back to
 * the system resolver. The object's cached prefs field is cleared by reflection before init, so
 * the setting written here is the one that is read.
 */
package com.valrara.voiceassistant

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OkHttpDnsTest {
    private val doh = MockWebServer()

    @After fun tearDown() = doh.shutdown()

    @Test fun asksTheDohEndpointOfTheSettingAndFallsBackToTheSystem() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes the setting synchronously, so it is stored before init reads it.
        app.getSharedPreferences("voice", 0).edit().putString("doh_url", "http://127.0.0.1:${doh.port}/resolve").commit()
        // The object outlives each test's application: bind it to this one.
        OkHttpDns::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(OkHttpDns, null)
        OkHttpDns.init(app)
        // The first reply holds a CNAME (type 5) and an A record (type 1), and only the A record's
        // address should be returned.
        doh.enqueue(MockResponse().setBody("""{"Answer":[{"type":5,"data":"cdn.example."},{"type":1,"data":"10.1.2.3"}]}"""))
        // The second reply has no Answer array, so the localhost lookup must fall back to the
        // system resolver.
        doh.enqueue(MockResponse().setBody("{}"))

        assertEquals(listOf("10.1.2.3"), OkHttpDns.lookup("live.example").map { it.hostAddress })
        // Each lookup sends a GET with the name and type=A as query parameters.
        assertEquals("/resolve?name=live.example&type=A", doh.takeRequest().path)

        assertTrue(OkHttpDns.lookup("localhost").any { it.isLoopbackAddress })
        assertEquals("/resolve?name=localhost&type=A", doh.takeRequest().path)
    }
}
