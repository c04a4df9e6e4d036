/*
 * Edits the banned-word list kept in Config as free text, one word per line. A live count of
 * non-blank lines updates on every edit, and saving writes the trimmed text back before closing.
 */
package com.valrara.voiceassistant

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.doAfterTextChanged

class BannedWordsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banned_words)

        val config = Config(this)
        val etBannedWords = findViewById<EditText>(R.id.etBannedWords)
        val tvBannedCount = findViewById<TextView>(R.id.tvBannedCount)

        etBannedWords.setText(config.bannedWords)

        fun updateCount() {
            // Lines holding only whitespace are not counted, so lines "cat", "", " dog" give a
            // count of 2.
            val count = etBannedWords.text.toString().lines().count { it.trim().isNotBlank() }
            tvBannedCount.text = "共 $count 个词"
        }
        updateCount()
        etBannedWords.doAfterTextChanged { updateCount() }

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnSaveBanned).setOnClickListener {
            // Only whitespace at the very start and end of the whole text is removed; blank lines
            // in between are saved as typed.
            config.bannedWords = etBannedWords.text.toString().trim()
            Toast.makeText(this, "违禁词已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
