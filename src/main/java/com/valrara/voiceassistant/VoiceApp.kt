/*
 * Installs crash reporting and the cloned-voice store at startup, then counts started activities
 * to tell AssistantService and the log when the app as a whole enters or leaves the foreground.
 */
package com.valrara.voiceassistant

import android.app.Activity
import android.app.Application
import android.os.Bundle

class VoiceApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 最先安装崩溃处理，让初始化期异常也能被捕获
        CrashReporter.install(this)
        // 初始化复刻音色标记库
        VoiceCloneStore.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts activities between onStart and onStop; only the 0→1 and 1→0 transitions
            // report a change, so moving between two activities fires nothing.
            private var startedCount = 0
            override fun onActivityStarted(activity: Activity) {
                startedCount++
                if (startedCount == 1) notifyForeground(true)
            }
            override fun onActivityStopped(activity: Activity) {
                // Clamped at zero so an unmatched stop cannot push the count negative and block
                // the next foreground event.
                startedCount = (startedCount - 1).coerceAtLeast(0)
                if (startedCount == 0) notifyForeground(false)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun notifyForeground(fg: Boolean) {
        AssistantService.onAppForeground(fg)
        AppState.log(if (fg) "App 回到前台" else "App 切到后台，助手保持运行")
    }
}
