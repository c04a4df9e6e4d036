/*
 * Shows the signed-in account from Config and offers three actions: go back, sign in again, or
 * sign out. Signing in again and signing out both stop AssistantService, clear the backend tokens
 * and open LoginActivity in a fresh task. Signing out also blanks the stored display name.
 */
package com.valrara.voiceassistant

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class AccountActivity : AppCompatActivity() {
    private lateinit var config: Config

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        config = Config(this)
        // If the display name is blank, the username is used instead. If both are blank, the text
        // shows the 未登录 placeholder.
        val name = config.backendDisplayName.ifBlank { config.backendUsername }
        findViewById<TextView>(R.id.tvAccountInfo).text =
            "账号：${name.ifBlank { "未登录" }}\n服务器：${config.backendUrl}\n设备：${config.backendDeviceId}"

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnRelogin).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("重新登录")
                .setMessage("将停止助手并清除当前登录状态，确定吗？")
                .setPositiveButton("继续") { _, _ ->
                    stopService(Intent(this, AssistantService::class.java))
                    // Signing in again keeps backendDisplayName, unlike sign-out, which clears it
                    // next.
                    config.clearBackendTokens()
                    goLogin()
                }
                .setNegativeButton("取消", null)
                .show()
        }
        findViewById<AppCompatButton>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后会停止助手并清除本地登录状态，确定吗？")
                .setPositiveButton("退出") { _, _ ->
                    stopService(Intent(this, AssistantService::class.java))
                    config.clearBackendTokens()
                    config.backendDisplayName = ""
                    goLogin()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun goLogin() {
        // NEW_TASK together with CLEAR_TASK removes this activity's task, so Back from the login
        // screen cannot return to this account page.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
