/*
 * Edits one knowledge base. onCreate looks up the entry whose id matches the EXTRA_ID intent extra
 * in Config's stored list, or starts blank when none matches, and shows a live character count.
 * Saving either replaces the matched entry in place or appends a new one and makes it active.
 * Deleting writes the list back without the entry and moves the active id if it pointed there.
 * Each change writes the whole list back through Config and then closes the screen.
 */
package com.valrara.voiceassistant

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import java.util.UUID

/** Knowledge-base editor. */
class KnowledgeEditActivity : AppCompatActivity() {
    companion object { const val EXTRA_ID = "knowledge_id" }

    private lateinit var config: Config
    private lateinit var etName: EditText
    private lateinit var etContent: EditText
    private lateinit var tvCount: TextView
    /**
     * Null means save creates a new base; it is also null when the id extra is missing or no
     * stored base has that id.
     */
    private var existing: KnowledgeBase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_edit)
        config = Config(this)

        etName = findViewById(R.id.etKbName)
        etContent = findViewById(R.id.etKbContent)
        tvCount = findViewById(R.id.tvKbCount)

        val id = intent.getStringExtra(EXTRA_ID)
        existing = config.knowledgeBases.firstOrNull { it.id == id }
        existing?.let {
            etName.setText(it.name)
            etContent.setText(it.content)
        }
        updateCount()

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateCount() }
        })

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnSaveKnowledge).setOnClickListener { save() }

        val btnDelete = findViewById<AppCompatButton>(R.id.btnDeleteKnowledge)
        // The delete button is only made visible and wired when an existing base was loaded.
        if (existing != null) {
            btnDelete.visibility = View.VISIBLE
            btnDelete.setOnClickListener { confirmDelete() }
        }
    }

    /**
     * Counts the untrimmed text, so leading and trailing whitespace is included even though save
     * trims it.
     */
    private fun updateCount() { tvCount.text = "${etContent.text.length} 字" }

    private fun save() {
        val name = etName.text.toString().trim()
        val content = etContent.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(this, "请填写知识库名称", Toast.LENGTH_SHORT).show()
            return
        }
        val list = config.knowledgeBases.toMutableList()
        val current = existing
        if (current != null) {
            // When the loaded base is no longer in the stored list, idx is -1 and nothing is
            // written.
            val idx = list.indexOfFirst { it.id == current.id }
            if (idx >= 0) {
                list[idx] = current.copy(name = name, content = content)
                config.saveKnowledgeBases(list)
            }
        } else {
            // New ids are "kb-" plus the first 8 characters of a random UUID, for example
            // kb-3f2a9c1d.
            val created = KnowledgeBase("kb-" + UUID.randomUUID().toString().take(8), name, content)
            list.add(created)
            config.saveKnowledgeBases(list)
            config.activeKnowledgeId = created.id
        }
        Toast.makeText(this, "知识库已保存", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun confirmDelete() {
        val kb = existing ?: return
        AlertDialog.Builder(this)
            .setTitle("删除知识库")
            .setMessage("确定删除「${kb.name}」吗？")
            .setPositiveButton("删除") { _, _ ->
                val remaining = config.knowledgeBases.filterNot { it.id == kb.id }
                config.saveKnowledgeBases(remaining)
                if (config.activeKnowledgeId == kb.id) {
                    // Falls back to the first remaining base, or to an empty id when no bases are
                    // left.
                    config.activeKnowledgeId = remaining.firstOrNull()?.id ?: ""
                }
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
