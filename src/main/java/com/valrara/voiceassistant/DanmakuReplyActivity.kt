/*
 * Settings screen for danmaku auto-reply. On create it binds the widgets, fills them from the
 * shared Config, and only then attaches listeners. The reply switch, mention switch and mode radio
 * group write to Config as soon as they change. Keywords, numeric limits and platform choices are
 * written only when Save succeeds. The summary line is always rebuilt from Config, not from the
 * widgets. Platform choice is stored as one string: blank means all platforms, "none" means no
 * platforms, and anything else is a comma-separated list of ids.
 */
package com.valrara.voiceassistant

import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat

/**
 * 弹幕自动回复设置：开/关、节流与筛选参数。
 */
class DanmakuReplyActivity : AppCompatActivity() {

    private lateinit var config: Config

    private lateinit var swReply: SwitchCompat
    private lateinit var swMention: SwitchCompat
    private lateinit var rgMode: RadioGroup
    private lateinit var etInterval: EditText
    private lateinit var etMentionKeywords: EditText
    private lateinit var etTriggerKeywords: EditText
    private lateinit var etIgnoreKeywords: EditText
    private lateinit var etIgnoreUsers: EditText
    private lateinit var etMinChars: EditText
    private lateinit var etDedup: EditText
    private lateinit var etUserCooldown: EditText
    private lateinit var etMaxPerMinute: EditText
    private lateinit var etMaxChars: EditText
    private lateinit var tvSummary: TextView
    /**
     * Each platform id is paired with its checkbox. The order of this list sets the order of ids
     * in the saved platform string.
     */
    private lateinit var platformChecks: List<Pair<String, CheckBox>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_danmaku_reply)
        config = Config(this)

        swReply = findViewById(R.id.swDanmakuReply)
        swMention = findViewById(R.id.swMention)
        rgMode = findViewById(R.id.rgReplyMode)
        etInterval = findViewById(R.id.etReplyInterval)
        etMentionKeywords = findViewById(R.id.etMentionKeywords)
        etTriggerKeywords = findViewById(R.id.etTriggerKeywords)
        etIgnoreKeywords = findViewById(R.id.etIgnoreKeywords)
        etIgnoreUsers = findViewById(R.id.etIgnoreUsers)
        etMinChars = findViewById(R.id.etMinChars)
        etDedup = findViewById(R.id.etDedup)
        etUserCooldown = findViewById(R.id.etUserCooldown)
        etMaxPerMinute = findViewById(R.id.etMaxPerMinute)
        etMaxChars = findViewById(R.id.etMaxChars)
        tvSummary = findViewById(R.id.tvReplySummary)
        platformChecks = listOf(
            "douyin" to findViewById(R.id.cbDouyin),
            "kuaishou" to findViewById(R.id.cbKuaishou),
            "xiaohongshu" to findViewById(R.id.cbXiaohongshu),
            "taobao" to findViewById(R.id.cbTaobao),
            "jd" to findViewById(R.id.cbJd),
            "bilibili" to findViewById(R.id.cbBilibili)
        )

        // Load runs before the listeners are attached, so filling the switches and radio group
        // from Config does not write the same values back.
        load()

        // The enabled state is saved at once, without pressing Save, and the summary is refreshed
        // because it depends on this value.
        swReply.setOnCheckedChangeListener { _, isChecked ->
            config.danmakuReplyEnabled = isChecked
            updateSummary()
        }
        rgMode.setOnCheckedChangeListener { _, id ->
            config.danmakuReplyMode = if (id == R.id.rbAll) "all" else "question"
            updateSummary()
        }
        // The mention switch is also saved at once, but the summary is not refreshed because it
        // does not show this setting.
        swMention.setOnCheckedChangeListener { _, isChecked -> config.danmakuReplyMention = isChecked }

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnSaveReply).setOnClickListener { save() }
    }

    private fun load() {
        swReply.isChecked = config.danmakuReplyEnabled
        swMention.isChecked = config.danmakuReplyMention
        rgMode.check(if (config.danmakuReplyMode == "all") R.id.rbAll else R.id.rbQuestion)
        etInterval.setText(config.danmakuReplyIntervalSec.toString())
        etMentionKeywords.setText(config.danmakuReplyMentionKeywords)
        etTriggerKeywords.setText(config.danmakuReplyKeywords)
        etIgnoreKeywords.setText(config.danmakuReplyIgnoreKeywords)
        etIgnoreUsers.setText(config.danmakuReplyIgnoreUsers)
        etMinChars.setText(config.danmakuReplyMinChars.toString())
        etDedup.setText(config.danmakuReplyDedupSec.toString())
        etUserCooldown.setText(config.danmakuReplyUserCooldownSec.toString())
        etMaxPerMinute.setText(config.danmakuReplyMaxPerMinute.toString())
        etMaxChars.setText(config.danmakuReplyMaxChars.toString())
        val platforms = config.danmakuReplyPlatforms.trim()
        // For example, "Douyin, jd" becomes {"douyin","jd"}, so those two boxes are ticked. Ids
        // that match no checkbox are ignored.
        val selected = when {
            platforms.isBlank() -> platformChecks.map { it.first }.toSet()
            platforms.equals("none", ignoreCase = true) -> emptySet()
            else -> platforms.split(",").map { it.trim().lowercase() }.toSet()
        }
        for ((id, cb) in platformChecks) cb.isChecked = id in selected
        updateSummary()
    }

    private fun save() {
        // Fields are checked in this order, and the first invalid one stops the save before any
        // Config write. A bad value therefore leaves the stored text fields and platforms
        // unchanged, though switch changes made through the listeners are already saved.
        val interval = readInt(etInterval, "全局回复间隔", 5, 600) ?: return
        val minChars = readInt(etMinChars, "最短字数", 1, 20) ?: return
        val dedup = readInt(etDedup, "重复问题去重", 0, 3600) ?: return
        val userCd = readInt(etUserCooldown, "单用户冷却", 5, 3600) ?: return
        val perMin = readInt(etMaxPerMinute, "每分钟最多回复", 1, 60) ?: return
        // Zero is allowed here, and the summary shows it as no limit.
        val maxChars = readInt(etMaxChars, "回复最大字数", 0, 200) ?: return

        config.danmakuReplyEnabled = swReply.isChecked
        config.danmakuReplyMention = swMention.isChecked
        config.danmakuReplyMode = if (rgMode.checkedRadioButtonId == R.id.rbAll) "all" else "question"
        config.danmakuReplyIntervalSec = interval
        config.danmakuReplyMinChars = minChars
        config.danmakuReplyDedupSec = dedup
        config.danmakuReplyUserCooldownSec = userCd
        config.danmakuReplyMaxPerMinute = perMin
        config.danmakuReplyMaxChars = maxChars
        config.danmakuReplyMentionKeywords = etMentionKeywords.text.toString().trim()
        config.danmakuReplyKeywords = etTriggerKeywords.text.toString().trim()
        config.danmakuReplyIgnoreKeywords = etIgnoreKeywords.text.toString().trim()
        config.danmakuReplyIgnoreUsers = etIgnoreUsers.text.toString().trim()

        // Ticked ids keep the order of platformChecks.
        val chosen = platformChecks.filter { it.second.isChecked }.map { it.first }
        // 空串表示全部平台，"none" 表示一个都不选
        config.danmakuReplyPlatforms = when {
            // All six ticked is saved as an empty string, not as a full list. Two ticked, such as
            // Douyin and JD, gives "douyin,jd".
            chosen.size == platformChecks.size -> ""
            chosen.isEmpty() -> "none"
            else -> chosen.joinToString(",")
        }
        updateSummary()
        Toast.makeText(this, "弹幕回复设置已保存", Toast.LENGTH_SHORT).show()
    }

    private fun readInt(et: EditText, name: String, min: Int, max: Int): Int? {
        // The text is trimmed before parsing, so " 30 " is accepted, while empty text or "3.5"
        // gives null.
        val v = et.text.toString().trim().toIntOrNull()
        // Both bounds are inclusive. With min 5 and max 600, both 5 and 600 pass, while 4 shows a
        // toast, moves focus to the field and returns null.
        if (v == null || v < min || v > max) {
            Toast.makeText(this, "$name 请填 $min–$max", Toast.LENGTH_SHORT).show()
            et.requestFocus()
            return null
        }
        return v
    }

    /**
     * The summary reads stored values only, so edits to the text fields do not appear here until
     * Save succeeds.
     */
    private fun updateSummary() {
        val mode = if (config.danmakuReplyMode == "all") "全部弹幕" else "仅问题"
        val plat = if (config.danmakuReplyPlatforms.isBlank()) "全部平台"
        else if (config.danmakuReplyPlatforms == "none") "不回复"
        else config.danmakuReplyPlatforms.split(",").joinToString("/")
        val maxTxt = if (config.danmakuReplyMaxChars == 0) "不限" else "${config.danmakuReplyMaxChars}字"
        tvSummary.text = "当前：$mode · 间隔${config.danmakuReplyIntervalSec}s · " +
            "单用户${config.danmakuReplyUserCooldownSec}s · 每分钟${config.danmakuReplyMaxPerMinute}条 · " +
            "回复≤$maxTxt · $plat"
    }
}
