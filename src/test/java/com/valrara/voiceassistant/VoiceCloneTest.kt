/*
 * Checks that a clone saved locally survives a failed upload and is uploaded once on a later
 * refresh. The dispatcher drops the connection for any POST while uploadsFail is true. Otherwise
 * it records the POST body, and it answers the clone list endpoint with no items. The test adds
 * one clone, loads the catalog once while uploads fail, clears the flag and loads again.
 */
package com.valrara.voiceassistant

import java.util.Collections

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceCloneTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val config = Config(app)

    @After fun tearDown() = server.shutdown()

    @Test fun aLocalCloneWhoseUploadFailedIsKeptAndUploadedOnTheNextRefresh() {
        // Read by the server's dispatcher thread; it is changed only after the first load returns.
        var uploadsFail = true
        // Synchronized because the dispatcher adds to the list on the server's thread.
        val uploaded = Collections.synchronizedList(ArrayList<String>())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method == "POST" && uploadsFail -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                request.method == "POST" -> MockResponse().setBody("{}").also { uploaded += request.body.readUtf8() }
                // The server lists no clones, so the clone exists only locally and must not be
                // dropped for being missing there.
                request.path == "/api/app/voice-clones" -> MockResponse().setBody("""{"items":[]}""")
                else -> MockResponse().setBody("{}")
            }
        }
        config.backendUrl = "http://127.0.0.1:${server.port}"
        config.accessToken = "tok"
        config.tokenIssuedAt = System.currentTimeMillis()
        config.backendUsername = "anchor01"
        VoiceCloneStore.add(app, config, "clone-1", "我的声音")

        VoiceCatalog.load(app, config)
        uploadsFail = false
        VoiceCatalog.load(app, config)

        assertEquals(listOf("clone-1"), VoiceCloneStore.list(app, config).map { it.voiceId })
        // Failed POSTs never reach the recording branch, so exactly one body containing the clone
        // means one successful upload.
        assertEquals(1, uploaded.count { it.contains("clone-1") })
    }
}
