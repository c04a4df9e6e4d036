package com.valrara.voiceassistant.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.valrara.voiceassistant.OkHttpDns
import com.valrara.voiceassistant.OkHttpEvents
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 自更新管理：从 `GET /api/app/version` 拿到最新版本信息，发现新版提示下载，
 * 下载完成后调起系统安装器。
 *
 * 下载文件落到 `filesDir/updates/`（内部存储），
 * FileProvider authority = `${packageName}.fileprovider`。
 */
object UpdateManager {

    private const val PREFS = "app_update"
    private const val KEY_LAST_CHECK = "last_check_at"
    private const val KEY_AUTO = "auto_check"

    /** 启动后台自检的频率上限：6 小时一次 */
    private const val CHECK_INTERVAL_MS = 6 * 3600_000L

    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val changelog: String,
        val force: Boolean
    )

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun currentVersionName(ctx: Context): String = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Throwable) { "" }

    fun currentVersionCode(ctx: Context): Int = try {
        @Suppress("DEPRECATION")
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            info.longVersionCode.toInt() else info.versionCode
    } catch (e: Throwable) { 0 }

    fun isAutoCheck(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_AUTO, true)

    fun setAutoCheck(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTO, value).apply()
    }

    /**
     * 启动后台自检：满足频率上限且开关打开时，后台拉一次版本接口，
     * 发现新版在主线程弹框提示。所有失败都吞掉。
     */
    fun maybeCheckOnLaunch(activity: Activity, serverUrl: String, clientType: String) {
        if (!isAutoCheck(activity)) return
        val now = System.currentTimeMillis()
        val lastCheck = prefs(activity).getLong(KEY_LAST_CHECK, 0L)
        if (now - lastCheck in 0 until CHECK_INTERVAL_MS) return
        check(activity, serverUrl, clientType, manual = false) { info ->
            if (info != null) showUpdateDialog(activity, info)
        }
    }

    /**
     * 拉版本接口。[manual]=true 时失败/无更新会用 Toast 提示，false 时静默。
     * 回调在主线程
     */
    fun check(
        activity: Activity,
        serverUrl: String,
        clientType: String,
        manual: Boolean = true,
        callback: (VersionInfo?) -> Unit
    ) {
        Thread { runCheck(activity, serverUrl, clientType, manual, callback) }.start()
    }

    private fun runCheck(
        activity: Activity,
        serverUrl: String,
        clientType: String,
        manual: Boolean,
        callback: (VersionInfo?) -> Unit
    ) {
        val result: VersionInfo? = runCatching {
            val base = serverUrl.trim().trimEnd(*charArrayOf())
            val code = currentVersionCode(activity)
            val url = "$base/api/app/version?clientType=$clientType&versionCode=$code"
            val req = Request.Builder().url(url).get().build()
            client().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val json = JSONObject(resp.body?.string().orEmpty())
                if (!json.optBoolean("hasUpdate")) return@use null
                val latest = json.optJSONObject("latest") ?: return@use null
                VersionInfo(
                    versionCode = latest.optInt("versionCode"),
                    versionName = latest.optString("versionName"),
                    url = latest.optString("url"),
                    sha256 = latest.optString("sha256"),
                    sizeBytes = latest.optLong("sizeBytes"),
                    changelog = latest.optString("changelog"),
                    force = latest.optBoolean("force")
                )
            }
        }.getOrNull()
        prefs(activity).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        activity.runOnUiThread {
            if (manual && result == null) {
                toast(activity, "已是最新版本（${currentVersionName(activity)}")
            }
            callback(result)
        }
    }

    /** 弹出"有新版本"对话框，按需下载并安装。 */
    fun showUpdateDialog(activity: Activity, info: VersionInfo) {
        val sb = StringBuilder()
        sb.append("${info.versionName}")
        if (info.sizeBytes > 0) sb.append("${formatSize(info.sizeBytes)}")
        if (info.changelog.isNotBlank()) sb.append("\n\n${info.changelog}")
        if (info.force) sb.append("\n\n这是强制更新，更新完成前无法继续使用。")
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (info.force) "需要更新后才能继续使用" else "")
            .setMessage(sb.toString())
            .setPositiveButton("") { _, _ -> downloadAndInstall(activity, info) }
        if (!info.force) builder.setNegativeButton("", null)
        else builder.setCancelable(false)
        builder.show()
    }

    // ---------- 下载 + 安装 ----------

    private fun downloadAndInstall(activity: Activity, info: VersionInfo) {
        if (info.url.isBlank()) { toast(activity, "更新地址为空"); return }

        val dir = File(activity.filesDir, "updates").apply { mkdirs() }
        val target = File(dir, "update-${info.versionCode}.apk")
        val tmp = File(dir, "update-${info.versionCode}.apk.part")
        tmp.delete()
        target.delete()

        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0
        }
        val statusText = TextView(activity).apply {
            text = ""
            setTextColor(0xFF8B98AD.toInt())
            textSize = 13f
            setPadding(0, dp(activity, 8), 0, 0)
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 8), dp(activity, 24), 0)
            addView(progress)
            addView(statusText)
        }
        var cancelled = false
        val dialog = AlertDialog.Builder(activity)
            .setTitle("正在下载更新")
            .setView(content)
            .setCancelable(!info.force)
            .setNegativeButton("") { _, _ -> cancelled = true }
            .create().apply {
                setOnCancelListener { cancelled = true }
                show()
            }

        val absUrl = if (info.url.startsWith("http")) info.url
        else "${serverUrlFor(activity).trimEnd(*charArrayOf())}/${info.url.trimStart(*charArrayOf())}"

        Thread {
            try {
                val req = Request.Builder().url(absUrl).get().build()
                client().newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IllegalStateException("")
                    val totalBytes = if (info.sizeBytes > 0) info.sizeBytes else body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(tmp).use { out ->
                            val buf = ByteArray(64 * 1024)
                            var read = 0L
                            var lastUiStamp = 0L
                            while (true) {
                                if (cancelled) break
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                read += n
                                if (totalBytes > 0) {
                                    val pct = (read * 100 / totalBytes).toInt().coerceIn(0, 100)
                                    val now = System.currentTimeMillis()
                                    if (now - lastUiStamp > 160) {
                                        lastUiStamp = now
                                        activity.runOnUiThread {
                                            progress.progress = pct
                                            statusText.text = "$pct%"
                                        }
                                    }
                                }
                            }
                            if (cancelled) throw InterruptedException("cancelled")
                        }
                    }
                }
                if (cancelled) {
                    tmp.delete()
                    activity.runOnUiThread { dialog.dismiss() }
                    return@Thread
                }
                if (info.sha256.isNotBlank()) {
                    val actual = sha256(tmp)
                    if (!actual.equals(info.sha256, true)) {
                        tmp.delete()
                        throw IllegalStateException("")
                    }
                }
                if (!matchesInstalledApp(activity, tmp)) {
                    tmp.delete()
                    throw IllegalStateException("")
                }
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true); tmp.delete()
                }
                activity.runOnUiThread {
                    dialog.dismiss()
                    installApk(activity, target)
                }
            } catch (e: Exception) {
                tmp.delete()
                activity.runOnUiThread {
                    dialog.dismiss()
                    if (!cancelled) toast(activity, "${e.message ?: "unknown"}")
                }
            }
        }.start()
    }

    /** 下载的 APK 必须与当前应用包名一致，且由同一签名证书（或其轮换历史）签名 */
    private fun matchesInstalledApp(activity: Activity, file: File): Boolean = try {
        val pm = activity.packageManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            val signing = archive?.signingInfo
            if (archive == null || archive.packageName != activity.packageName || signing == null) {
                false
            } else if (signing.hasMultipleSigners()) {
                val signers = signing.apkContentsSigners
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(activity.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                signing.signingCertificateHistory.orEmpty().any {
                    pm.hasSigningCertificate(activity.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val archiveSigs = archive?.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            archive != null && archive.packageName == activity.packageName &&
                archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        }
    } catch (e: Throwable) { false }

    private fun serverUrlFor(activity: Activity): String {
        val prefs = activity.getSharedPreferences("voice", Context.MODE_PRIVATE)
        return prefs.getString("backend_url", "https://backend.example")
            ?: "https://backend.example"
    }

    /** 调起系统 PackageInstaller 安装 APK（Android 8+ 需要"允许安装未知应用"） */
    private fun installApk(activity: Activity, file: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            toast(activity, "请允许「安装未知应用」后重试")
            val granting = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            runCatching { activity.startActivity(granting) }
            return
        }
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { activity.startActivity(intent) }.onFailure { e ->
            toast(activity, "无法启动安装：${e.message ?: ""}")
        }
    }

    // ---------- 工具 ----------

    private fun client(): OkHttpClient = OkHttpClient.Builder()
        .dns(OkHttpDns)
        .eventListenerFactory(OkHttpEvents.factory)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "".format(it) }
    }

    private fun formatSize(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> "".format(bytes / 1024.0 / 1024 / 1024)
        bytes >= 1024L * 1024 -> "".format(bytes / 1024.0 / 1024)
        bytes >= 1024 -> "".format(bytes / 1024.0)
        else -> "$bytes"
    }

    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    private fun toast(activity: Activity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
