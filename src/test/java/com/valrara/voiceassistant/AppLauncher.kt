/*
 * Not a test: the app's host for the README's start command. It does the host's part only —
 * points the app's settings at the stand-ins in stubs/, starts the manifest's launcher activity
 * with the real VoiceApp under Robolectric, and prints the texts of the visible views. Steps given
 * in -Dsteps ("etUser=demo;etPass=demo123;btnLogin": fill a field, or click a view by id) run one
 * after the other, following the activities and running the service they start. Started screens
 * are kept as a stack: when the current one finishes, the one beneath it comes back.
 */
package com.valrara.voiceassistant

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("voice", 0).edit()
            .putString("backend_url", System.getProperty("backend", "http://127.0.0.1:8700"))
            .putString("doh_url", System.getProperty("doh", "http://127.0.0.1:8704/resolve"))
            .commit()
        // The user answers the permission dialogs with "allow".
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.RECORD_AUDIO)
        val services = ArrayList<org.robolectric.android.controller.ServiceController<AssistantService>>()
        val stack = arrayListOf(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        show(stack.last().get())
        for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
            val activity = stack.last().get()
            val (id, value) = (step.split('=', limit = 2) + listOf("")).let { it[0].trim() to it.getOrNull(1) }
            val view = activity.findViewById<View>(app.resources.getIdentifier(id, "id", app.packageName))
            println("> $step")
            if (step.contains('=')) (view as EditText).setText(value) else view.performClick()
            // Background calls post their results to the main looper: run it until a screen is
            // started or finished, or the step has had its time.
            val until = System.currentTimeMillis() + 8000
            var next = shadowOf(activity).nextStartedActivity
            while (next == null && !activity.isFinishing && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
                next = shadowOf(activity).nextStartedActivity
            }
            if (next != null && next.component?.packageName == app.packageName) {
                stack.last().pause().stop()
                stack += start(next)
            }
            // Finished screens leave the stack; when the current one finished, the one beneath it is resumed.
            val top = stack.last()
            for (c in stack.filter { it.get().isFinishing }) if (stack.size > 1) {
                if (c === top) c.pause().stop()
                c.destroy()
                stack.remove(c)
            }
            if (stack.last() !== top) stack.last().restart().resume()
            // Services the step started or stopped run as the system would run them.
            shadowOf(app).nextStartedService?.let { services += Robolectric.buildService(AssistantService::class.java, it).create().startCommand(0, 1) }
            if (shadowOf(app).nextStoppedService != null) services.forEach { it.destroy() }.also { services.clear() }
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            show(stack.last().get())
        }
        // The host shuts down: a running assistant stops and ends its live session.
        services.forEach { it.destroy() }
        Thread.sleep(1000)
    }

    private fun start(intent: android.content.Intent): org.robolectric.android.controller.ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) println("  " + (v.text?.toString()?.ifBlank { null } ?: v.hint?.let { "[$it]" } ?: return))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
