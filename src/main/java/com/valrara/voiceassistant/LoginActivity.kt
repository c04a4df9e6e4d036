/*
 * Decides at launch whether to go straight to MainActivity using tokens stored in Config, or to
 * keep the user on a username and password form. With tokens, it finishes at once and a background
 * thread calls loginAndMe; only a MofaApiException with code 401 or 403 clears the tokens and
 * reopens this screen with EXTRA_FORCE_MANUAL, which skips the token branch. A manual login runs
 * loginWithPassword on the IO dispatcher, guarded by busy, then saves the account names and passes
 * them to MainActivity as extras. A pulsing button animation runs from creation until onDestroy
 * cancels it.
 */
package com.valrara.voiceassistant

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 入口登录页：
 *  - 本地已有 access / refresh token → 直接进 MainActivity，并在后台验证登录态；
 *  - 没有登录态或被强制手填 → 留在本页让用户填账号密码。
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        /** 为 true 时留在本页手填，不读已有 token。 */
        const val EXTRA_FORCE_MANUAL = "force_manual"
    }

    private lateinit var config: Config
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btnLogin: AppCompatButton
    private lateinit var tvStatus: TextView
    /**
     * Set before a password request starts and cleared once its result is back on the main thread,
     * so taps while a request is pending do nothing.
     */
    private var busy = false
    /**
     * Kept so onDestroy can cancel the endlessly repeating animation.
     */
    private var pulse: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        config = Config(this)
        etUser = findViewById(R.id.etUser)
        etPass = findViewById(R.id.etPass)
        btnLogin = findViewById(R.id.btnLogin)
        tvStatus = findViewById(R.id.tvLoginStatus)

        // Pre-fills the last saved username; doLogin writes the typed name back before each
        // attempt.
        etUser.setText(config.backendUsername)

        // 记住账号的勾选框不再使用，隐藏。
        findViewById<View>(R.id.cbRemember).visibility = View.GONE

        btnLogin.setOnClickListener { doLogin() }
        startPulse()

        // Defaults to false, so a plain launch checks the stored tokens.
        val forceManual = intent.getBooleanExtra(EXTRA_FORCE_MANUAL, false)
        if (forceManual) return // 强制手填：不读已有 token

        // 有 access 或 refresh token 即视为已登录，直接进入主界面，再在后台验证。
        if (config.accessToken.isNotBlank() || config.refreshToken.isNotBlank()) {
            AppState.log("已有登录态，直接进入主界面")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            // 后台验证登录态：仅当明确鉴权失败（401/403）才清掉 token 并回到本页手填；其他错误静默忽略。
            Thread {
                runCatching {
                    MofaApiClient(config).loginAndMe()
                }.onFailure { error ->
                    val code = (error as? MofaApiException)?.code
                    val stillAuthFail = code == 401 || code == 403
                    if (stillAuthFail) {
                        config.clearBackendTokens()
                        runOnUiThread {
                            // Started from the application context, which needs
                            // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes activities above an
                            // existing LoginActivity in the task.
                            applicationContext.startActivity(
                                Intent(this, LoginActivity::class.java)
                                    .putExtra(EXTRA_FORCE_MANUAL, true)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }
            }.start()
        }
    }

    private fun startPulse() {
        // Scales the button between 1.0 and 1.025 on both axes, 1500 ms each way, reversing
        // without end.
        pulse = ObjectAnimator.ofPropertyValuesHolder(
            btnLogin,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.025f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.025f),
        ).apply {
            duration = 1500
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun setStatus(text: String, error: Boolean = false) {
        tvStatus.text = text
        // Uses one fixed color for errors and another for normal status text.
        tvStatus.setTextColor(if (error) 0xFFF87171.toInt() else 0xFF8B98AD.toInt())
    }

    private fun doLogin() {
        if (busy) return
        // The username is trimmed but the password is sent exactly as typed, including any
        // surrounding spaces.
        val user = etUser.text.toString().trim()
        val pass = etPass.text.toString()
        if (user.isBlank() || pass.isBlank()) {
            setStatus("请填写账号和密码", error = true)
            return
        }
        // 账号始终记住。
        config.backendUsername = user

        busy = true
        btnLogin.isEnabled = false
        setStatus("登录中...")

        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed; after
        // withContext returns, the code is back on the main thread, where views may be touched.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any thrown exception becomes a failed Result, which the onFailure branch below
                // shows as status text.
                runCatching { MofaApiClient(config).loginWithPassword(user, pass) }
            }
            busy = false
            btnLogin.isEnabled = true
            result
                .onSuccess { account ->
                    config.backendUsername = account.username
                    config.backendDisplayName = account.displayName
                    enterApp(account)
                }
                .onFailure { error ->
                    setStatus("登录失败：${error.message}", error = true)
                    AppState.log("登录失败：${error.message}")
                }
        }
    }

    /**
     * Extras are added only when a user is passed, marking the start as a fresh password login.
     */
    private fun enterApp(user: MofaUser? = null) {
        val intent = Intent(this, MainActivity::class.java)
        if (user != null) {
            intent.putExtra("fresh_login", true)
            intent.putExtra("login_username", user.username)
            intent.putExtra("login_display_name", user.displayName)
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Cancels the infinite animator before the activity is torn down.
        pulse?.cancel()
        super.onDestroy()
    }
}
