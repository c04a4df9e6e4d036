/*
 * Exercises two settings screens. On the hosts screen, adding and saving a host is checked, along
 * with syncing the host list to the server through a fetch followed by a PUT that carries the
 * server's version and keeps its other settings. On the broadcast screen, scripts are added
 * through the text field and one is disabled with its row checkbox, and the stored list is read
 * back from Config.
 */
package com.valrara.voiceassistant

import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.json.JSONObject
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
class ScreensTest {
    private val server = MockWebServer()
    private val config = Config(RuntimeEnvironment.getApplication())

    @After fun tearDown() = server.shutdown()

    @Test fun aSecondHostIsAddedSavedAndSyncedToTheServer() {
        // The replies are consumed in order: the first gives server version 3 with an unrelated
        // setting, and the second gives the new version 4 after the PUT.
        server.enqueue(MockResponse().setBody("""{"version":3,"settings":{"theme":"dark"}}"""))
        server.enqueue(MockResponse().setBody("""{"version":4}"""))
        config.backendUrl = "http://127.0.0.1:${server.port}"
        config.accessToken = "tok"
        config.tokenIssuedAt = System.currentTimeMillis()
        // Matches the version in the first reply.
        config.hostsServerVersion = 3
        val activity = Robolectric.buildActivity(HostsActivity::class.java).setup().get()

        activity.findViewById<android.view.View>(R.id.btnAddHost).performClick()
        activity.findViewById<android.view.View>(R.id.btnSaveHosts).performClick()

        // One click adds one host, and the list then also holds a MAIN host, giving two.
        assertEquals(2, config.enabledHosts().size)
        val second = config.enabledHosts().single { it.role != "MAIN" }
        // The first recorded request is taken but not checked; only the second one, the PUT, is
        // asserted.
        server.takeRequest(5, TimeUnit.SECONDS)
        val put = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT", put.method)
        val body = JSONObject(put.body.readUtf8())
        // The PUT must build on version 3 and keep the server's theme setting next to the hosts.
        assertEquals(3, body.getInt("baseVersion"))
        assertEquals("dark", body.getJSONObject("settings").getString("theme"))
        val sent = body.getJSONObject("settings").getJSONArray("hosts")
        assertTrue((0 until sent.length()).any { sent.getJSONObject(it).getString("id") == second.id })
        val until = System.currentTimeMillis() + 5000
        // The new version is stored after the PUT reply is handled, so the test polls for it.
        while (config.hostsServerVersion != 4 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertEquals(4, config.hostsServerVersion)
    }

    @Test fun twoScriptsAreAddedAndOneIsDisabled() {
        val activity = Robolectric.buildActivity(BroadcastActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.etNewScript)
        val add = activity.findViewById<android.view.View>(R.id.btnAddScript)

        input.setText("新品连衣裙限时八折")
        add.performClick()
        input.setText("关注主播领取优惠券")
        add.performClick()
        val rows = activity.findViewById<LinearLayout>(R.id.broadcastScriptsContainer)
        ((rows.getChildAt(0) as ViewGroup).getChildAt(0) as CheckBox).performClick()

        val scripts = config.getBroadcastScriptList()
        assertEquals(listOf("新品连衣裙限时八折", "关注主播领取优惠券"), scripts.map { it.text })
        // The scripts stay in the order they were added, and only the clicked one is disabled.
        assertEquals(listOf(false, true), scripts.map { it.enabled })
        // Writes copies with a speaker id to check that the field survives a save and reload.
        config.saveBroadcastScriptList(scripts.map { it.copy(speakerId = "host-2") })
        assertEquals(listOf("host-2", "host-2"), config.getBroadcastScriptList().map { it.speakerId })
    }
}
