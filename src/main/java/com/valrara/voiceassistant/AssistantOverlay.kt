/*
 * Shows the voice assistant's floating overlay on top of other apps. It appears either as a small
 * draggable bubble or as an expanded panel, and only while the assistant is running, the app is in
 * the background and overlay permission is granted. Public calls hop to the main thread, update
 * the shared flags, then call sync(), which picks the bubble or the panel from `expanded` or
 * removes both. Showing one view always detaches the other, so at most one is attached at a time.
 * Dragged positions are saved to shared preferences so a recreated view reopens where it was left.
 */
package com.valrara.voiceassistant

import android.app.Service
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import kotlin.math.abs

/**
 * The two callbacks are invoked only from the panel's open and stop buttons.
 */
class AssistantOverlay(
    private val service: Service,
    private val onOpenApp: () -> Unit,
    private val onStopAssistant: () -> Unit,
) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val inflater = LayoutInflater.from(service)
    private val handler = Handler(Looper.getMainLooper())
    private val prefs = service.getSharedPreferences("voice_overlay", Context.MODE_PRIVATE)
    private val density = service.resources.displayMetrics.density

    /**
     * These flags are touched only inside runOnMain blocks, so reads and writes stay on the main
     * thread.
     */
    private var running = false
    private var appForeground = true
    private var expanded = false
    private var speaking = false
    private var status = "监听中"
    private var content = ""

    /**
     * Null while the matching view is not attached to the window manager; the show methods test
     * these to decide between reusing and inflating.
     */
    private var bubbleView: View? = null
    private var panelView: View? = null
    private var bubbleText: TextView? = null
    private var panelStatus: TextView? = null
    private var panelText: TextView? = null
    private var panelLabel: TextView? = null
    private var bubbleParams: WindowManager.LayoutParams? = null
    private var panelParams: WindowManager.LayoutParams? = null

    fun setAppForeground(foreground: Boolean) {
        runOnMain {
            appForeground = foreground
            sync()
        }
    }

    /**
     * Stopping also clears `expanded`, so the next start shows the bubble rather than the panel.
     */
    fun setRunning(value: Boolean) {
        runOnMain {
            running = value
            if (!value) expanded = false
            sync()
        }
    }

    /**
     * Only stores text and re-renders; visibility is not re-evaluated here. While speaking, blank
     * speakingText falls back to lastText, e.g. isSpeaking=true with speakingText="" shows
     * lastText.
     */
    fun update(statusText: String, speakingText: String, lastText: String, isSpeaking: Boolean) {
        runOnMain {
            status = statusText
            speaking = isSpeaking
            content = if (isSpeaking) speakingText.ifBlank { lastText } else lastText
            render()
        }
    }

    fun destroy() {
        runOnMain { removeAll() }
    }

    /**
     * Runs the block inline when already on the main looper, otherwise posts it, so callers may
     * invoke the public methods from any thread.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /**
     * Hiding also resets `expanded`, so the next time the overlay appears it starts as the bubble.
     */
    private fun sync() {
        val shouldShow = running && !appForeground && Settings.canDrawOverlays(service)
        if (!shouldShow) {
            removeAll()
            expanded = false
            return
        }
        if (expanded) showPanel() else showBubble()
    }

    /**
     * With no saved position, the bubble sits 12dp from the right edge and 180dp from the top; at
     * density 2 on a 1080px-wide screen, size is 112 and x is 1080-112-24=944.
     */
    private fun showBubble() {
        removePanel()
        if (bubbleView != null) {
            render()
            return
        }
        val view = inflater.inflate(R.layout.overlay_assistant_bubble, null)
        bubbleText = view.findViewById(R.id.tvBubbleText)
        val size = dp(56)
        val params = baseParams(size, size)
        params.x = clampX(prefs.getInt(KEY_BUBBLE_X, screenWidth() - size - dp(12)), size)
        params.y = clampY(prefs.getInt(KEY_BUBBLE_Y, dp(180)), size)
        attachDrag(view, params, size)
        // On failure the view references stay null, so a later sync() tries to add a fresh bubble.
        runCatching {
            windowManager.addView(view, params)
            bubbleView = view
            bubbleParams = params
        }.onFailure { AppState.log("悬浮球显示失败：${it.message}") }
        render()
    }

    /**
     * Raw screen coordinates are used because the view itself moves under the finger, which would
     * make view-relative coordinates drift.
     */
    private fun attachDrag(view: View, params: WindowManager.LayoutParams, size: Int) {
        val touchSlop = ViewConfiguration.get(service).scaledTouchSlop
        var startX = 0
        var startY = 0
        var downX = 0f
        var downY = 0f
        var moved = false
        // A touch that never exceeds the slop counts as a tap and expands the panel
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    downX = event.rawX
                    downY = event.rawY
                    moved = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = (event.rawX - downX).toInt()
                    val deltaY = (event.rawY - downY).toInt()
                    // Once set, `moved` stays true until the next ACTION_DOWN, so the bubble
                    // follows the finger even back inside the slop.
                    if (!moved && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) moved = true
                    if (moved) {
                        params.x = clampX(startX + deltaX, size)
                        params.y = clampY(startY + deltaY, size)
                        runCatching { windowManager.updateViewLayout(v, params) }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (moved) {
                        prefs.edit().putInt(KEY_BUBBLE_X, params.x).putInt(KEY_BUBBLE_Y, params.y).apply()
                    } else {
                        // `expanded` is set before showPanel() so any later sync() keeps the panel
                        // rather than reverting to the bubble.
                        expanded = true
                        showPanel()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun removeBubble() {
        val view = bubbleView ?: return
        // Removal errors are ignored and the references cleared anyway, so the view is never
        // treated as still attached.
        runCatching { windowManager.removeView(view) }
        bubbleView = null
        bubbleParams = null
    }

    /**
     * The panel height is WRAP_CONTENT, so vertical clamping assumes 220dp as its height.
     */
    private fun showPanel() {
        removeBubble()
        if (panelView != null) {
            render()
            return
        }
        val view = inflater.inflate(R.layout.overlay_assistant_panel, null)
        panelStatus = view.findViewById(R.id.tvOverlayStatus)
        panelLabel = view.findViewById(R.id.tvOverlayLabel)
        panelText = view.findViewById(R.id.tvOverlayText)
        val width = dp(280)
        val params = baseParams(width, WindowManager.LayoutParams.WRAP_CONTENT)
        params.x = clampX(prefs.getInt(KEY_PANEL_X, dp(16)), width)
        params.y = clampY(prefs.getInt(KEY_PANEL_Y, dp(140)), dp(220))
        val handle = view.findViewById<View>(R.id.tvOverlayTitle)
        attachPanelDrag(handle, params, width)
        // Collapsing saves the panel position first, then switches back to the bubble, which
        // detaches the panel.
        view.findViewById<View>(R.id.btnOverlayCollapse).setOnClickListener {
            rememberPanelPosition(params, width)
            expanded = false
            showBubble()
        }
        view.findViewById<View>(R.id.btnOverlayOpen).setOnClickListener { onOpenApp() }
        view.findViewById<View>(R.id.btnOverlayStop).setOnClickListener { onStopAssistant() }
        runCatching {
            windowManager.addView(view, params)
            panelView = view
            panelParams = params
        }.onFailure { AppState.log("悬浮面板显示失败：${it.message}") }
        render()
    }

    /**
     * Only the title handle is draggable, so the panel's buttons still receive clicks. A tap on
     * the handle without movement does nothing.
     */
    private fun attachPanelDrag(view: View, params: WindowManager.LayoutParams, width: Int) {
        val touchSlop = ViewConfiguration.get(service).scaledTouchSlop
        var startX = 0
        var startY = 0
        var downX = 0f
        var downY = 0f
        var moved = false
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    downX = event.rawX
                    downY = event.rawY
                    moved = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = (event.rawX - downX).toInt()
                    val deltaY = (event.rawY - downY).toInt()
                    if (!moved && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) moved = true
                    if (moved) {
                        params.x = clampX(startX + deltaX, width)
                        params.y = clampY(startY + deltaY, dp(220))
                        runCatching { windowManager.updateViewLayout(v, params) }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (moved) rememberPanelPosition(params, width)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Positions are clamped again before saving, so a stored value stays in range for the current
     * screen size.
     */
    private fun rememberPanelPosition(params: WindowManager.LayoutParams, width: Int) {
        prefs.edit()
            .putInt(KEY_PANEL_X, clampX(params.x, width))
            .putInt(KEY_PANEL_Y, clampY(params.y, dp(220)))
            .apply()
    }

    private fun removePanel() {
        val view = panelView ?: return
        runCatching { windowManager.removeView(view) }
        panelView = null
        panelParams = null
    }

    private fun removeAll() {
        removeBubble()
        removePanel()
    }

    /**
     * Updates only the text views that have been inflated. A blank status shows a default that
     * depends on `running`. The status turns red when it contains either marker substring and
     * green otherwise.
     */
    private fun render() {
        bubbleText?.text = if (speaking) "播报" else "语音"
        panelStatus?.text = status.ifBlank { if (running) "监听中" else "未启动" }
        panelStatus?.setTextColor(if (status.contains("失败") || status.contains("错误")) 0xFFF87171.toInt() else 0xFF7EE787.toInt())
        panelLabel?.text = if (speaking) "正在播报" else "上一条播报"
        panelLabel?.setTextColor(if (speaking) 0xFF7EE787.toInt() else 0xFF8B98AD.toInt())
        panelText?.text = content.ifBlank { "暂无播报内容" }
    }

    /**
     * NOT_FOCUSABLE keeps the keyboard and back key with the app below, and NOT_TOUCH_MODAL passes
     * touches outside the overlay through. TOP|START gravity makes x and y offsets from the
     * top-left corner.
     */
    private fun baseParams(width: Int, height: Int): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            width,
            height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
    }

    private fun screenWidth() = service.resources.displayMetrics.widthPixels
    private fun screenHeight() = service.resources.displayMetrics.heightPixels
    /**
     * The upper bound is floored at 0, so a view wider than the screen pins to x=0. For example, a
     * 1080px screen and a 560px view give the range 0..520.
     */
    private fun clampX(value: Int, width: Int) = value.coerceIn(0, (screenWidth() - width).coerceAtLeast(0))
    /**
     * Keeps a 24dp margin above the bottom edge in addition to the view's own height.
     */
    private fun clampY(value: Int, height: Int) = value.coerceIn(0, (screenHeight() - height - dp(24)).coerceAtLeast(0))
    /**
     * Truncates toward zero, e.g. 56dp at density 2.75 gives 154px.
     */
    private fun dp(value: Int) = (value * density).toInt()

    /**
     * Preference keys for the saved pixel positions of the bubble and the panel, stored separately
     * so each view keeps its own spot.
     */
    private companion object {
        const val KEY_BUBBLE_X = "bubble_x"
        const val KEY_BUBBLE_Y = "bubble_y"
        const val KEY_PANEL_X = "panel_x"
        const val KEY_PANEL_Y = "panel_y"
    }
}
