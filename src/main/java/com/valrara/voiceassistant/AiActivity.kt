/*
 * Lets the user enter the LLM and TTS keys, test each service, and pull the backend model
 * configuration, all through one shared Config instance. Test buttons write the typed key into
 * Config first, because the clients they build read the key from Config. Each network call runs on
 * the IO dispatcher inside runCatching, and the Result is shown in a status TextView back on the
 * main thread. Save writes both trimmed keys and closes the screen.
 */
package com.valrara.voiceassistant

import android.os.Bundle
import android.os.SystemClock
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI 接入（LLM + TTS）：填写 Key、测试连通性并同步后台配置。
 */
class AiActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "ai_mode"
        const val MODE_KEYS  = "keys"
    }

    /**
     * Shared settings store, read by the clients and written by the save and test handlers.
     */
    private lateinit var config: Config
    private lateinit var etLlmKey: EditText
    private lateinit var etTtsKey: EditText
    private lateinit var tvLlmStatus: TextView
    private lateinit var tvTtsStatus: TextView
    private lateinit var btnTestLlm: AppCompatButton
    private lateinit var btnTestTts: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai)
        config = Config(this)

        etLlmKey = findViewById(R.id.etLlmKey)
        etTtsKey = findViewById(R.id.etTtsKey)
        tvLlmStatus = findViewById(R.id.tvLlmStatus)
        tvTtsStatus = findViewById(R.id.tvTtsStatus)
        btnTestLlm = findViewById(R.id.btnTestLlm)
        btnTestTts = findViewById(R.id.btnTestTtsVoices)

        // 打开页面时在后台刷新模型配置，失败忽略
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { MofaApiClient(config).refreshModelConfig() }
        }

        etLlmKey.setText(config.llmKey)
        etTtsKey.setText(config.ttsKey)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        btnTestLlm.setOnClickListener { testLlm() }
        btnTestTts.setOnClickListener { testTts() }

        // ── 同步后台 AI 配置，并展示当前 LLM/TTS 模型与协议 ──
        findViewById<AppCompatButton>(R.id.btnSyncAiConfig).setOnClickListener {
            setStatus(tvTtsStatus, "正在同步后台配置…", ok = false)
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    runCatching { MofaApiClient(config).refreshModelConfig() }
                }
                // Config is read only after the refresh returns. Blank fields are shown as a
                // default label, so a blank ttsProtocol reads "默认协议".
                result.onSuccess {
                    val baseUrl = config.llmBaseUrl.ifBlank { "默认 DashScope" }
                    val llmModel = config.llmModel.ifBlank { "默认模型" }
                    val ttsModel = config.ttsModel.ifBlank { "默认模型" }
                    val protocol = config.ttsProtocol.ifBlank { "默认协议" }
                    setStatus(tvTtsStatus, "LLM：$llmModel @ $baseUrl\nTTS：$ttsModel / $protocol", true)
                }
                result.onFailure { setStatus(tvTtsStatus, "同步失败：${it.message}", false) }
            }
        }

        // Trimmed keys are saved even if blank, and no test is run first.
        findViewById<AppCompatButton>(R.id.btnSaveAi).setOnClickListener {
            config.llmKey = etLlmKey.text.toString().trim()
            config.ttsKey = etTtsKey.text.toString().trim()
            Toast.makeText(this, "AI 接入已保存；重新启动助手后生效", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun testLlm() {
        val key = etLlmKey.text.toString().trim()
        if (key.isBlank()) {
            Toast.makeText(this, "请先填写 LLM Key", Toast.LENGTH_SHORT).show()
            return
        }
        // Saved before the test because LlmClient reads the key from config. The button stays
        // disabled until the coroutine finishes, which stops overlapping tests.
        config.llmKey = key
        btnTestLlm.isEnabled = false
        setStatus(tvLlmStatus, "正在验证 LLM Key...", ok = false)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val ok = LlmClient(config).test()
                    // A false return becomes an exception, so every failure goes through one
                    // onFailure path.
                    if (!ok) error("调用失败，请检查 LLM Key")
                }
            }
            btnTestLlm.isEnabled = true
            // Only the last four characters of the key are shown. For key "sk-abc9876", the status
            // reads "Key …9876".
            val endpoint = config.llmBaseUrl.trim().ifBlank { "https://dashscope.aliyuncs.com/compatible-mode/v1" }
            result.onSuccess {
                setStatus(tvLlmStatus, "LLM 正常 @ $endpoint（Key …${key.takeLast(4)}）", ok = true)
            }
            result.onFailure {
                setStatus(tvLlmStatus, "LLM 异常 @ $endpoint：${it.message}", ok = false)
            }
        }
    }

    private fun testTts() {
        val key = etTtsKey.text.toString().trim()
        if (key.isBlank()) {
            Toast.makeText(this, "请先填写 TTS Key", Toast.LENGTH_SHORT).show()
            return
        }
        config.ttsKey = key // testTts 内部读 config，这里先保存
        btnTestTts.isEnabled = false
        setStatus(tvTtsStatus, "正在合成测试语音…", ok = false)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val host = config.mainHost()
                    // 主播未选音色时依次回退：音色目录、后台音色列表、内置音色。
                    val voice = host.voiceId.trim().ifBlank {
                        VoiceCatalog.load(this@AiActivity, config).firstOrNull()?.voiceId
                            ?: config.ttsVoices.split(',').map { it.trim() }.firstOrNull { it.isNotBlank() }
                            ?: if (config.ttsProtocol == "openai-audio") "" else TtsVoices.BUILT_IN.first().voiceId
                    }
                    if (voice.isBlank()) error("后台没有配置可用音色，请先到「主播阵容」选择")
                    // The elapsedRealtime difference times only the synthesize call; voice lookup
                    // happens before t0 is taken.
                    val t0 = SystemClock.elapsedRealtime()
                    val audio = TtsClient(config).synthesize(Languages.testText(host.language), voice, language = host.language)
                    // A null or zero-length byte array counts as failure, the same as an
                    // exception.
                    if (audio == null || audio.isEmpty()) error("TTS 返回空音频")
                    // Destructured in onSuccess as (cost, voice, protocol). The protocol is read
                    // after synthesis, so it is the value the call actually used.
                    Triple(SystemClock.elapsedRealtime() - t0, voice, config.ttsProtocol)
                }
            }
            btnTestTts.isEnabled = true
            result.onSuccess { (cost, voice, protocol) ->
                val protocolText = protocol.ifBlank { "默认" }
                setStatus(tvTtsStatus, "TTS 正常（${cost}ms，音色 $voice，协议 $protocolText）", ok = true)
            }
            result.onFailure {
                setStatus(tvTtsStatus, "TTS 失败：${it.message}", ok = false)
            }
        }
    }

    /**
     * Sets the text, and the ok flag picks one of two fixed ARGB colours. In-progress messages
     * pass ok = false, so they share the failure colour.
     */
    private fun setStatus(view: TextView, text: String, ok: Boolean) {
        view.text = text
        view.setTextColor(if (ok) 0xFF34D399.toInt() else 0xFFF87171.toInt())
    }
}
