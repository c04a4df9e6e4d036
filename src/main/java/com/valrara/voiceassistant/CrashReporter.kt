/*
 * Installs a default uncaught-exception handler that builds a text report with the time, thread,
 * device, app version, server, user and stack trace. It saves the report under filesDir/logs and
 * tries to upload it at once, deleting the file only if the upload succeeds. The earlier handler
 * then still runs. uploadPending retries the leftover crash-* files on a background thread later.
 * Both paths share upload, which needs an access token and posts to the backend report endpoint.
 */
package com.valrara.voiceassistant

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 崩溃上报：捕获未处理异常，把堆栈写到本地并尝试上报到后台。
 * 上报失败的文件保留，由 uploadPending() 重试。
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val DIR = "logs"

    /** 安装未捕获异常处理器。 */
    fun install(context: Context) {
        // Uses the application context so the long-lived handler does not hold onto whatever
        // context was passed in.
        val app = context.applicationContext
        // Captures whichever handler is set at install time, so the earlier handler still runs
        // after the report is handled.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val cfg = Config(app)
                val stack = Log.getStackTraceString(throwable)
                val detail = buildString {
                    append("time: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).append('\n')
                    append("thread: ").append(thread.name).append('\n')
                    append("model: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                        .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")").append('\n')
                    append("version: ").append(cfg.appVersionName).append(" (").append(cfg.appVersionCode).append(")").append('\n')
                    append("server: ").append(cfg.backendUrl).append('\n')
                    val u = cfg.backendUsername.ifBlank { "-" }
                    append("user: ").append(u).append('\n')
                    append(stack).append('\n')
                }
                // 先落盘，再尝试立即上报；上报成功才删文件
                val file = File(app.filesDir, "$DIR/crash-${System.currentTimeMillis()}.txt")
                file.parentFile?.mkdirs()
                file.writeText(detail)
                // The upload runs synchronously on the crashing thread and can take up to about 3s
                // to connect plus 3s to read.
                if (upload(app, detail, cfg)) file.delete()
            } catch (e: Exception) {
                // Any failure while reporting is swallowed so that the earlier handler is still
                // reached.
                Log.w(TAG, "crash handler failed", e)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** 把之前未能上报成功的崩溃文件上报掉、删除。 */
    fun uploadPending(context: Context) {
        val dir = File(context.filesDir, DIR)
        // listFiles returns null when the directory does not exist, and in that case nothing is
        // done.
        val files = dir.listFiles { f -> f.name.startsWith("crash-") } ?: return
        if (files.isEmpty()) return
        // The file list is fixed before the thread starts, and the network calls run off the
        // calling thread.
        Thread {
            val cfg = Config(context)
            for (f in files) {
                // Files that cannot be read are skipped and left in place.
                val detail = runCatching { f.readText() }.getOrNull() ?: continue
                if (upload(context, detail, cfg)) f.delete()
            }
        }.start()
    }

    /** 上报一条 CRASH。无令牌时返回 false。 */
    private fun upload(context: Context, detail: String, cfg: Config): Boolean {
        val token = cfg.accessToken
        // With no token the method returns false, so the crash file stays for a later retry.
        if (token.isBlank()) return false
        // For example, the line "java.lang.IllegalStateException: boom" matches through
        // "Exception:". If no line matches, the first line is used, and if there is no text at
        // all, "crash" is used.
        val message = detail.lineSequence()
            .firstOrNull { it.startsWith("Exception") || it.contains("Exception:") }
            ?: detail.lineSequence().firstOrNull() ?: "crash"
        val json = JSONObject().apply {
            put("type", "CRASH")
            put("message", message.take(1000))
            put("detail", detail.take(20000))
            put("appVersion", cfg.appVersionName)
            put("deviceId", cfg.backendDeviceId)
        }
        val request = Request.Builder()
            .url(cfg.backendUrl.trimEnd('/') + "/api/app/report")
            .header("Authorization", "Bearer " + token)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // A new client is built for each upload, using the app's own DNS and event listener with
        // short timeouts.
        val client = OkHttpClient.Builder().dns(OkHttpDns).eventListenerFactory(OkHttpEvents.factory)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
        return try {
            // Only a 2xx response counts as success, and use closes the response.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }
}
