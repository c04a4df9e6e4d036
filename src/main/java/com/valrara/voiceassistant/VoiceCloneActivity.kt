/*
 * Records a short mono 16-bit PCM sample from the microphone, lets the user play it back, and
 * submits it to a voice-cloning call. On success the new voice is saved and applied to the main
 * host. A worker thread started in startRecording reads the AudioRecord into the shared pcm buffer
 * under synchronized, and posts timer and level updates to the UI thread. stopRecording runs from
 * the button or from the 20-second cap; it joins that thread, releases the recorder and wraps the
 * bytes via buildWav. updateButtons derives every enabled state from recording, submitting,
 * wavBytes and recordedMs, so those fields must be set before it is called.
 */
package com.valrara.voiceassistant

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 声音克隆页：
 *  - 录一段 16 位单声道音频（24kHz，10~20 秒）
 *  - 试听刚录的
 *  - 提交克隆
 *  - 成功后自动设成"主播音色"
 */
class VoiceCloneActivity : AppCompatActivity() {

    /**
     * Audio format constants shared by the recorder, the duration math and the WAV header. At
     * 24000 Hz, one channel and 16 bits, one second of audio is 48,000 bytes. REQ_RECORD ties the
     * permission request to its result callback.
     */
    companion object {
        private const val REQ_RECORD = 21
        private const val SAMPLE_RATE = 24000
        private const val CHANNELS = 1
        private const val BITS = 16
        /**
         * MIN_MS gates submission, while MAX_MS makes the worker thread post an automatic stop.
         */
        private const val MIN_MS = 10_000
        private const val MAX_MS = 20_000
    }

    private lateinit var config: Config
    private lateinit var etName: EditText
    private lateinit var tvTimer: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvStatus: TextView
    private lateinit var pbLevel: ProgressBar
    private lateinit var btnRecord: AppCompatButton
    private lateinit var btnPlay: AppCompatButton
    private lateinit var btnSubmit: AppCompatButton

    /**
     * The recorder and its thread are non-null only between a successful start and stopRecording
     * or onDestroy, which stop, release and null them.
     */
    private var recorder: AudioRecord? = null
    private var recordThread: Thread? = null
    /**
     * Holds raw little-endian PCM written by the worker thread. It is replaced by a fresh stream
     * on each start, and every read or write locks on it.
     */
    private var pcm = ByteArrayOutputStream()
    /**
     * Volatile because the worker thread polls it to leave its read loop, while the UI thread sets
     * and clears it.
     */
    @Volatile
    private var recording = false
    /**
     * recordedMs is computed from the byte count at stop, not from the clock. startedAt uses
     * elapsedRealtime, which the worker subtracts for the live timer and the cap.
     */
    private var recordedMs = 0L
    private var startedAt = 0L

    private var mediaPlayer: MediaPlayer? = null
    /**
     * True while the clone request runs; it blocks new recordings and submits, and updateButtons
     * disables every button while it is set.
     */
    private var submitting = false

    /** 录好的 wav 字节（带 wav header）。 */
    private var wavBytes: ByteArray? = null

    /** 价格类 newapi 克隆的二次确认（确认后本页不再询问）。 */
    private var priceConfirmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_clone)
        config = Config(this)

        etName = findViewById(R.id.etCloneName)
        tvTimer = findViewById(R.id.tvCloneTimer)
        tvHint = findViewById(R.id.tvCloneHint)
        tvStatus = findViewById(R.id.tvCloneStatus)
        pbLevel = findViewById(R.id.pbCloneLevel)
        btnRecord = findViewById(R.id.btnCloneRecord)
        btnPlay = findViewById(R.id.btnClonePlay)
        btnSubmit = findViewById(R.id.btnCloneSubmit)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        btnRecord.setOnClickListener {
            if (recording) stopRecording() else startRecordingWithPermission()
        }
        btnPlay.setOnClickListener { playPreview() }
        btnSubmit.setOnClickListener { submit() }
        // With no wavBytes yet, play and submit start disabled.
        updateButtons()
    }

    // ---------------- 录音 ----------------

    private fun startRecordingWithPermission() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // When permission is missing, recording continues from onRequestPermissionsResult instead.
        if (granted) startRecording()
        else ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_RECORD) return
        // An empty grantResults array, as when the request is interrupted, is treated as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRecording()
        else setStatus("需要录音权限才能克隆音色", false)
    }

    private fun startRecording() {
        // Re-entry guard, so a repeated start while recording or submitting does nothing.
        if (recording || submitting) return
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            if (CHANNELS == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a non-positive error code when the format is unsupported.
        if (minBuf <= 0) {
            setStatus("当前设备不支持 16kHz 录音", false)
            return
        }
        // 缓冲至少 0.2 秒
        val bufSize = maxOf(minBuf, 9600)
        // 优先 VOICE_RECOGNITION，不行回落 MIC。
        val newRecorder = createRecorder(bufSize)
        // The 9600-byte floor is 0.2 s at 48,000 bytes/s and applies when the device minimum is
        // smaller. Null means neither audio source initialised.
        if (newRecorder == null) {
            setStatus("麦克风初始化失败，请检查录音权限", false)
            return
        }
        // The previous take and preview are discarded only after a recorder exists, so a failed
        // creation keeps the old recording.
        mediaPlayer?.release()
        mediaPlayer = null
        wavBytes = null
        recordedMs = 0L
        // Capacity of 48,000 × 40 = 1,920,000 bytes, so a full 20-second take of 960,000 bytes
        // never needs to grow the stream.
        pcm = ByteArrayOutputStream(SAMPLE_RATE * CHANNELS * BITS / 8 * 40)  // ~40s 起点
        recorder = newRecorder
        // The flag must be true before the thread starts, or its loop would exit at once.
        recording = true
        startedAt = SystemClock.elapsedRealtime()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On failure the flags are cleared and the recorder released, so a later tap can retry
        // cleanly.
        try { newRecorder.startRecording() } catch (e: Exception) {
            recording = false; newRecorder.release(); recorder = null
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setStatus("开始录音失败：${e.message}", false)
            return
        }
        // This label survives updateButtons, which only resets the text when not recording.
        btnRecord.text = "停止录音"
        btnRecord.setTextColor(0xFFF87171.toInt())
        btnPlay.isEnabled = false
        btnSubmit.isEnabled = false
        updateButtons()
        setStatus("正在录音...", true)

        recordThread = Thread {
            // A 1600-sample read is 1600/24000 ≈ 67 ms of audio, giving roughly 15 UI updates per
            // second.
            val buf = ShortArray(1600)
            while (recording) {
                val n = newRecorder.read(buf, 0, buf.size)
                // Non-positive read results are skipped and the loop reads again until recording
                // turns false.
                if (n > 0) {
                    val bytes = ByteArray(n * 2)
                    var sum = 0.0
                    for (i in 0 until n) {
                        val s = buf[i].toInt()
                        // Accumulates squared samples for the RMS level below.
                        sum += s.toDouble() * s
                        // Each sample is stored low byte first, the little-endian order the WAV
                        // data chunk expects.
                        bytes[i * 2] = (s and 0xFF).toByte()
                        bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                    }
                    synchronized(pcm) { pcm.write(bytes) }
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    val rms = kotlin.math.sqrt(sum / n)
                    // The factor 300 makes an RMS of one third of full scale (about 10,923) reach
                    // 100. For example, RMS 3,277 gives 30.
                    val level = (rms / 32768.0 * 300).toInt().coerceIn(0, 100)
                    runOnUiThread {
                        // Rechecked on the UI thread so an update queued just before stop cannot
                        // overwrite the final timer and the reset level.
                        if (recording) {
                            tvTimer.text = formatMs(elapsed)
                            pbLevel.progress = level
                        }
                    }
                    // This is checked after every chunk, so several stops may be queued before the
                    // flag clears; stopRecording's guard turns the extra ones into no-ops.
                    if (elapsed >= MAX_MS) {
                        runOnUiThread { stopRecording() }
                    }
                }
            }
        }.also { it.start() }
    }

    /** 优先 VOICE_RECOGNITION，失败回落 MIC。 */
    private fun createRecorder(bufSize: Int): AudioRecord? {
        // Sources are tried in order. The first instance reaching STATE_INITIALIZED is returned,
        // and the caller owns and must release it.
        val sources = intArrayOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
        )
        for (src in sources) {
            val r = try {
                AudioRecord(
                    src, SAMPLE_RATE,
                    if (CHANNELS == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize
                )
            } catch (e: Exception) {
                null
            }
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED) return r
            // A recorder that was constructed but not initialised is released before the next
            // source is tried.
            r?.release()
        }
        return null
    }

    private fun stopRecording() {
        if (!recording) return
        recording = false
        // Waits up to 800 ms for the worker to leave its loop before the recorder it reads from is
        // stopped; join errors are ignored.
        recordThread?.let { runCatching { it.join(800) } }
        recordThread = null
        val r = recorder
        runCatching { r?.stop() }
        runCatching { r?.release() }
        recorder = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Copied under the same lock the worker writes with.
        val raw = synchronized(pcm) { pcm.toByteArray() }
        // Duration comes from bytes: for example, 720,000 bytes × 1000 / 48,000 = 15,000 ms.
        recordedMs = if (raw.isEmpty()) 0L
        else raw.size.toLong() * 1000 / (SAMPLE_RATE * CHANNELS * BITS / 8)
        wavBytes = if (raw.isEmpty()) null else buildWav(raw)
        tvTimer.text = formatMs(recordedMs)
        pbLevel.progress = 0
        btnRecord.text = "重新录音"
        // A short take can still be previewed but not submitted. updateButtons below recomputes
        // the same states, and turns play off when nothing was captured and wavBytes is null.
        if (recordedMs < MIN_MS) {
            setStatus("录音 ${recordedMs / 1000} 秒，太短了，请至少录 10 秒", false)
            btnPlay.isEnabled = true
            btnSubmit.isEnabled = false
        } else {
            setStatus(
                if (recordedMs > MAX_MS) "录音 ${recordedMs / 1000} 秒，可以提交（15~20 秒效果最好）"
                else "录音完成，先试听一下再提交",
                true,
            )
            btnPlay.isEnabled = true
            btnSubmit.isEnabled = true
        }
        updateButtons()
    }

    private fun updateButtons() {
        // Record stays enabled during recording because the same button acts as stop.
        btnRecord.isEnabled = !submitting
        btnPlay.isEnabled = !submitting && !recording && wavBytes != null
        btnSubmit.isEnabled = !submitting && !recording && wavBytes != null && recordedMs >= MIN_MS
        btnPlay.alpha = if (btnPlay.isEnabled) 1f else 0.4f
        btnSubmit.alpha = if (btnSubmit.isEnabled) 1f else 0.4f
        btnRecord.alpha = if (btnRecord.isEnabled) 1f else 0.4f
        if (!recording) {
            btnRecord.setTextColor(0xFFA78BFA.toInt())
            // Once any take has stopped, the label stays "重新录音"; otherwise it is reset.
            if (btnRecord.text != "重新录音") btnRecord.text = "开始录音"
        }
    }

    // ---------------- 试听 ----------------

    private fun playPreview() {
        val data = wavBytes ?: return
        try {
            // Each preview overwrites the same cache file, because MediaPlayer is given a path
            // rather than bytes.
            val tmp = File(cacheDir, "voice_clone_preview.wav")
            tmp.writeBytes(data)
            // The previous player is released first so only one preview plays. prepare is
            // synchronous on the UI thread.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer().apply {
                setDataSource(tmp.absolutePath)
                prepare()
                start()
            }
            setStatus("正在试听...", true)
        } catch (e: Exception) {
            setStatus("试听失败：${e.message}", false)
        }
    }

    // ---------------- 提交 ----------------

    private fun submit() {
        // Checks run in order: busy state, key, recording present, then minimum length.
        if (submitting || recording) return
        val ttsKey = config.ttsKey.trim()
        if (ttsKey.isBlank()) { setStatus("请先在「设置 → AI 接入」填写 TTS Key", false); return }
        val wav = wavBytes ?: run { setStatus("请先录一段至少 10 秒的音频", false); return }
        if (recordedMs < MIN_MS) { setStatus("请先录一段至少 10 秒的音频", false); return }

        // A blank name falls back to a label with month, day, hour and minute.
        val name = etName.text.toString().trim().ifBlank {
            "我的克隆 " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())
        }
        // voiceName 前缀：v + 时间戳末 8 位
        val prefix = "v" + System.currentTimeMillis().toString().takeLast(8)
        // The prefix keeps the last 8 digits of the millisecond clock, so a clock ending 12345678
        // gives v12345678; only createVoice uses it. A blank cloneModel falls back to ttsModel.
        val configuredModel = config.cloneModel.ifBlank { config.ttsModel }
        // Qwen 音色的克隆固定用 Qwen 克隆模型，并走 newapi 接口
        val isQwenClone = LiveVoice.isQwenAudio(configuredModel) ||
            LiveVoice.isQwenAudio(config.ttsModel)
        // If either model is Qwen audio, the fixed Qwen clone model replaces the configured one.
        val cloneModel = if (isQwenClone) TtsVoices.QWEN_CLONE_MODEL else configuredModel
        // The newapi path is taken for Qwen or for a case-insensitive protocol match; every other
        // case uses createVoice.
        val isNewApiWay = isQwenClone ||
            config.cloneProtocol.equals("newapi-enrollment", ignoreCase = true)

        // 价格类 newapi 克隆（非 Qwen）：有价格时弹框确认一次再执行。
        if (isNewApiWay && !isQwenClone && config.clonePrice > 0 && !priceConfirmed) {
            // Continue sets priceConfirmed and re-enters submit, which repeats validation and
            // skips this dialog. Cancel leaves the flag false, so the next submit asks again.
            AlertDialog.Builder(this)
                .setTitle("确认克隆")
                .setMessage("本次克隆将扣费 ${config.clonePrice} 元，是否继续？")
                .setPositiveButton("继续") { _, _ -> priceConfirmed = true; submit() }
                .setNegativeButton("取消", null)
                .show()
            return
        }

        // Buttons are disabled before the coroutine starts, so taps during the request are
        // ignored.
        submitting = true
        updateButtons()
        btnSubmit.text = "正在提交..."
        setStatus("正在上传录音并克隆，请稍候（约 5~20 秒）...", true)
        AppState.log("声音克隆开始：$name，音频 ${wav.size / 1024}KB")

        lifecycleScope.launch {
            val result: Result<TtsVoices.Option> = withContext(Dispatchers.IO) {
                // Any exception from either call becomes a failed Result, which is handled back on
                // the main thread.
                runCatching {
                    if (isNewApiWay) {
                        // The base URL falls back to the TTS base URL, and the language comes from
                        // the main host.
                        TtsVoices.createViaNewApi(
                            config.cloneBaseUrl.ifBlank { config.ttsBaseUrl },
                            ttsKey,
                            name,
                            wav,
                            cloneModel,
                            config.mainHost().language,
                        )
                    } else {
                        TtsVoices.createVoice(ttsKey, prefix, wav)
                    }
                }
            }
            // Reset before the result is handled, so after a failure the buttons are usable for a
            // retry with the same recording.
            submitting = false
            btnSubmit.text = "提交克隆"
            updateButtons()

            result.onSuccess { voice ->
                // 写进标签缓存、本地 VoiceCloneStore，并上传
                val label = name
                // The same label is written to the config label cache, the local store and the
                // upload.
                config.setVoiceLabel(voice.voiceId, label)
                VoiceCloneStore.add(this@VoiceCloneActivity, config, voice.voiceId, label, voice.model)
                VoiceCloneStore.upload(this@VoiceCloneActivity, config, voice.voiceId, label, voice.model)

                config.voiceMode = "CLONE"
                config.ttsVoiceId = voice.voiceId
                config.ttsVoiceName = label
                val hosts = config.hosts.toMutableList()
                // Only the first host with role MAIN is updated. If none exists, the hosts save
                // and server sync are skipped, while the voice fields above are still set.
                val mainIdx = hosts.indexOfFirst { it.role == "MAIN" }
                if (mainIdx >= 0) {
                    hosts[mainIdx] = hosts[mainIdx].copy(voiceId = voice.voiceId, voiceName = label)
                    config.saveHosts(hosts)
                    // 后台把主播设置同步到服务器，失败忽略。
                    Thread {
                        // Runs on a plain background thread. hostsServerVersion changes only when
                        // saveVoiceHosts returns, and any exception is swallowed.
                        kotlin.runCatching {
                            val client = MofaApiClient(config)
                            val ver = client.saveVoiceHosts(
                                config.hostsJson(),
                                config.hostsServerVersion,
                            )
                            config.hostsServerVersion = ver
                        }
                    }.start()
                }
                // Qwen is checked before newapi because every Qwen clone also takes the newapi
                // path. The model prefix is compared ignoring case.
                val msg = when {
                    isQwenClone -> "克隆成功（Qwen 免费），已设为主播音色：$label"
                    isNewApiWay -> "克隆成功，已设为主播音色：$label"
                    voice.model.startsWith("cosyvoice-v3.5", true) ->
                        "克隆成功（CosyVoice 3.5，支持情感），已设为主播音色：$label"
                    else -> "克隆成功（v2，当前 Key 不支持 v3.5，情感不可用），已设为主播音色：$label"
                }
                setStatus(msg, true)
                AppState.log("声音克隆成功：$label → ${voice.voiceId}")
                Toast.makeText(this@VoiceCloneActivity, "克隆成功，已设为主播音色\n$label", Toast.LENGTH_LONG).show()
                // The page closes only on success; a failure leaves it open with the recording
                // intact.
                finish()
            }.onFailure { e ->
                setStatus("克隆失败：${e.message}", false)
                AppState.log("声音克隆失败：${e.message}")
            }
        }
    }

    // ---------------- 工具 ----------------

    private fun formatMs(ms: Long): String =
        String.format(Locale.getDefault(), "%.1f 秒", ms / 1000.0)

    /**
     * Green text marks ok, red marks an error.
     */
    private fun setStatus(text: String, ok: Boolean) {
        tvStatus.text = text
        tvStatus.setTextColor(if (ok) 0xFF34D399.toInt() else 0xFFF87171.toInt())
    }

    /**
     * Prepends a 44-byte canonical PCM WAV header with little-endian fields built by the local
     * helpers.
     */
    private fun buildWav(pcm: ByteArray): ByteArray {
        val totalAudio = pcm.size
        val byteRate = SAMPLE_RATE * CHANNELS * BITS / 8
        val block = CHANNELS * BITS / 8
        val header = ByteArray(44)
        // Writes each ASCII character of a chunk tag as one byte.
        fun s(off: Int, v: String) { for (i in v.indices) header[off + i] = v[i].code.toByte() }
        fun i32(off: Int, v: Int) {
            header[off] = (v and 0xFF).toByte(); header[off + 1] = ((v shr 8) and 0xFF).toByte()
            header[off + 2] = ((v shr 16) and 0xFF).toByte(); header[off + 3] = ((v shr 24) and 0xFF).toByte()
        }
        fun i16(off: Int, v: Int) { header[off] = (v and 0xFF).toByte(); header[off + 1] = ((v shr 8) and 0xFF).toByte() }
        // The RIFF size counts everything after the first 8 bytes, i.e. 36 header bytes plus the
        // data. For example, 720,000 data bytes give 720,036, in a file of 720,044 bytes.
        s(0, "RIFF"); i32(4, 36 + totalAudio); s(8, "WAVE")
        // fmt chunk size 16 and format tag 1 mark uncompressed PCM.
        s(12, "fmt "); i32(16, 16); i16(20, 1); i16(22, CHANNELS); i32(24, SAMPLE_RATE)
        // byteRate is 48,000 and block align is 2 bytes per frame.
        i32(28, byteRate); i16(32, block); i16(34, BITS); s(36, "data"); i32(40, totalAudio)
        return header + pcm
    }

    override fun onDestroy() {
        recording = false
        // Same teardown as stopRecording but with a shorter 300 ms wait, and no WAV is built.
        recordThread?.let { runCatching { it.join(300) } }
        recordThread = null
        val r = recorder
        runCatching { r?.stop() }
        runCatching { r?.release() }
        recorder = null
        mediaPlayer?.let { runCatching { it.release() } }
        mediaPlayer = null
        super.onDestroy()
    }
}
