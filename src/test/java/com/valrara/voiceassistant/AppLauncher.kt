/*
 * Not a test: the app's host for the README's start command. It does the host's part only —
 * points the app's settings at the stand-ins in stubs/, starts the manifest's launcher activity
 * with the real VoiceApp under Robolectric, and prints the texts of the visible views and of the
 * toasts shown. Steps given
 * in -Dsteps ("etUser=demo;etPass=demo123;btnLogin": fill a field, or click a view by id; the
 * other forms are listed in README) run one after the other, following the activities and running
 * the service they start. Started screens are kept as a stack: when the current one finishes, the
 * one beneath it comes back. The looper clock moves with real time; the microphone hears a tone at
 * the recorder's rate, MediaPlayer plays what it is given for the file's length, the overlay
 * permission is allowed on the screen the app opens for it, and the file picker is answered by
 * pick=path.
 */
package com.valrara.voiceassistant

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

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
        // A microphone hears a 440 Hz tone, delivered at the recorder's rate.
        ShadowAudioRecord.setSourceProvider { record ->
            var t = 0L
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size * 1000L / (record.sampleRate * record.channelCount))
                    for (i in offset until offset + size) a[i] = (8000 * Math.sin(2 * Math.PI * 440 * t++ / record.sampleRate)).toInt().toShort()
                    return size
                }
            }
        }
        // MediaPlayer plays a file for its length: a WAV's from its header, other files as 128 kbit/s.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val file = File(ReflectionHelpers.getField<String>(source, "dataSource").removePrefix("file://"))
            val head = file.inputStream().use { it.readNBytes(44) }
            val byteRate = java.nio.ByteBuffer.wrap(head, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
            ShadowMediaPlayer.MediaInfo((if (String(head, 0, 4) == "RIFF") (file.length() - 44) * 1000 / byteRate else file.length() / 16).toInt(), 0)
        }
        val services = ArrayList<org.robolectric.android.controller.ServiceController<AssistantService>>()
        val stack = arrayListOf(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        var picker: Intent? = null
        show(stack.last().get())
        for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
            val activity = stack.last().get()
            val (id, value) = (step.split('=', limit = 2) + listOf("")).let { it[0].trim() to it.getOrNull(1) }
            val byId = { activity.findViewById<View>(app.resources.getIdentifier(id, "id", app.packageName)) }
            val dialog = shownDialog()
            println("> $step")
            // Only a click may start, finish or load something; the other steps go on at once.
            val click = '~' in step || step.startsWith("dialog") || '=' !in step && step != "home" && step != "front"
            when {
                step.startsWith("~") || step.startsWith("long~") -> {
                    val text = step.substringAfter('~')
                    val shown = (listOfNotNull(dialog?.window?.decorView) + activity.window.decorView).flatMap { views(it) }.filterIsInstance<TextView>()
                    val view: View = shown.firstOrNull { it.text.toString() == text } ?: shown.first { it.text.contains(text) }
                    // The row or button that handles the click may hold the text in a child.
                    val target = generateSequence(view) { it.parent as? View }.firstOrNull { if (step.startsWith("long")) it.isLongClickable else it.isClickable } ?: view
                    if (step.startsWith("long")) target.performLongClick() else target.performClick()
                }
                step == "dialog+" || step == "dialog-" -> button(dialog!!, if (step == "dialog+") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
                id.startsWith("@") -> views(dialog!!.window!!.decorView).filterIsInstance<EditText>()[id.drop(1).toInt() - 1].setText(value)
                id == "pick" -> shadowOf(activity).receiveResult(picker!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(value!!).absoluteFile)))
                step == "home" -> stack.last().pause().stop()
                step == "front" -> stack.last().restart().resume()
                id == "wait" -> repeat((value!!.toDouble() * 10).toInt()) { pass(100) }
                step.contains('=') -> (byId() as EditText).setText(value)
                else -> byId().performClick()
            }
            // Background calls post their results to the main looper: run it until a screen is
            // started or finished, or the step has had its time.
            val until = System.currentTimeMillis() + if (click) 8000 else 0
            var next = shadowOf(activity).nextStartedActivity
            while (next == null && !activity.isFinishing && System.currentTimeMillis() < until) {
                pass(100)
                next = shadowOf(activity).nextStartedActivity
            }
            if (next != null && next.component?.packageName == app.packageName) {
                // As on a device, the new screen starts before the old one stops, so the app stays in the foreground.
                val previous = stack.last().pause()
                stack += start(next)
                previous.stop()
            } else if (next?.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                ShadowSettings.setCanDrawOverlays(true)
            } else if (next?.action == Intent.ACTION_OPEN_DOCUMENT) {
                picker = next
            }
            // Finished screens leave the stack; when the current one finished, the one beneath it is resumed.
            val top = stack.last()
            val done = stack.filter { it.get().isFinishing }.take(stack.size - 1)
            if (top in done) top.pause()
            stack.removeAll(done)
            if (stack.last() !== top) stack.last().restart().resume()
            if (top in done) top.stop()
            done.forEach { it.destroy() }
            // Services the step started or stopped run as the system would run them.
            shadowOf(app).nextStartedService?.let { services += Robolectric.buildService(AssistantService::class.java, it).create().startCommand(0, 1) }
            if (shadowOf(app).nextStoppedService != null) services.forEach { it.destroy() }.also { services.clear() }
            if (click) repeat(20) { pass(100) }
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

    /** Real time passes, and the main looper's clock with it. */
    private fun pass(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun button(dialog: Dialog, which: Int): View =
        (dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which) ?: (dialog as android.app.AlertDialog).getButton(which)

    /** The visible views under root, depth first. */
    private fun views(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** How many of the app's toasts are printed already. */
    private var toasts = 0

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        fun print(title: String, root: View) {
            println("== $title")
            for (v in views(root)) if (v is TextView) println("  " + (v.text?.toString()?.ifBlank { null } ?: v.hint?.let { "[$it]" } ?: continue))
        }
        print(activity.javaClass.simpleName, activity.window.decorView)
        shownDialog()?.let { print("dialog", it.window!!.decorView) }
        val windows = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(activity.getSystemService(WindowManager::class.java)).views
        for (v in windows) if ((v.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) print("overlay", v)
        val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        if (shown.size > toasts) println("== toast")
        for (toast in shown.drop(toasts)) println("  " + ReflectionHelpers.getField<String>(shadowOf(toast), "text"))
        toasts = shown.size
    }
}
