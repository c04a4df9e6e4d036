/*
 * The broadcast scripts screen's content: the script list (add, edit, delete, enable each) and
 * the broadcast settings in Config, each written as soon as it changes. bind wires the views once;
 * onShown reloads everything, since the running service may have changed the total or the list.
 */
package com.valrara.voiceassistant

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged
import java.util.UUID

class BroadcastPanel(private val activity: AppCompatActivity, private val root: View) {
    /**
     * A Config of its own. Values are read in onShown and written on every change, so nothing is
     * kept in the panel besides the views.
     */
    private val config = Config(activity)
    private val swEnabled = root.findViewById<SwitchCompat>(R.id.swBroadcastEnabled)
    private val tvTotal = root.findViewById<TextView>(R.id.tvBroadcastTotal)
    private val swRewrite = root.findViewById<SwitchCompat>(R.id.swBroadcastRewrite)
    private val spRewriteLevel = root.findViewById<Spinner>(R.id.spBroadcastRewriteLevel)
    private val swInterval = root.findViewById<SwitchCompat>(R.id.swBroadcastInterval)
    private val etIntervalSec = root.findViewById<EditText>(R.id.etBroadcastIntervalSec)
    private val etAutoInterval = root.findViewById<EditText>(R.id.etBroadcastAutoInterval)
    private val etAutoChars = root.findViewById<EditText>(R.id.etBroadcastAutoChars)
    private val etNewScript = root.findViewById<EditText>(R.id.etNewScript)
    private val container = root.findViewById<LinearLayout>(R.id.broadcastScriptsContainer)

    fun bind() {
        // These listeners also fire when onShown sets isChecked to a different state, and then
        // they write back the same value they were given.
        swEnabled.setOnCheckedChangeListener { _, on -> config.broadcastEnabled = on }
        swRewrite.setOnCheckedChangeListener { _, on -> config.broadcastRewrite = on }
        swInterval.setOnCheckedChangeListener { _, on -> config.broadcastIntervalEnabled = on }
        // Spinner positions 0 to 2 stand for rewrite levels 1 to 3.
        spRewriteLevel.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("1 轻度改写", "2 中度改写", "3 深度改写"))
        spRewriteLevel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Stores position + 1, so the stored level is always between 1 and 3.
                config.broadcastRewriteLevel = position + 1
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Only positive whole numbers are saved for the manual interval, and blank or non-numeric
        // text leaves the stored value alone. The two auto fields save any value that parses as an
        // integer.
        etIntervalSec.doAfterTextChanged { s -> s.toString().toIntOrNull()?.let { if (it > 0) config.broadcastIntervalSec = it } }
        etAutoInterval.doAfterTextChanged { s -> s.toString().toIntOrNull()?.let { config.broadcastAutoIntervalSec = it } }
        etAutoChars.doAfterTextChanged { s -> s.toString().toIntOrNull()?.let { config.broadcastAutoChars = it } }
        root.findViewById<AppCompatButton>(R.id.btnAddScript).setOnClickListener {
            val text = etNewScript.text.toString().trim()
            if (text.isBlank()) {
                Toast.makeText(activity, "请先输入文稿内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Ids are random UUIDs with a prefix, so editing, toggling or deleting by id touches
            // only this script even when two scripts have the same text.
            config.saveBroadcastScriptList(config.getBroadcastScriptList() + BroadcastScript("script-" + UUID.randomUUID(), text))
            etNewScript.setText("")
            renderScripts()
        }
    }

    fun onShown() {
        swEnabled.isChecked = config.broadcastEnabled
        swRewrite.isChecked = config.broadcastRewrite
        // Stored levels 1 to 3 map back to positions 0 to 2, and values outside that range are
        // clamped. For example, a stored 0 shows level 1.
        spRewriteLevel.setSelection((config.broadcastRewriteLevel - 1).coerceIn(0, 2))
        swInterval.isChecked = config.broadcastIntervalEnabled
        // setText triggers the text watchers set in bind, which write the same value back.
        etIntervalSec.setText(config.broadcastIntervalSec.toString())
        etAutoInterval.setText(config.broadcastAutoIntervalSec.toString())
        etAutoChars.setText(config.broadcastAutoChars.toString())
        // The total is read from Config, where the service increments it for each manual script
        // spoken, so it is current each time the panel is shown.
        tvTotal.text = "累计播报 ${config.broadcastTotal} 条"
        renderScripts()
    }

    /**
     * Rebuilds every row from storage on each call. Each row keeps only its script's id and text
     * for later actions.
     */
    private fun renderScripts() {
        container.removeAllViews()
        config.getBroadcastScriptList().forEach { s ->
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(CheckBox(activity).apply {
                text = s.text
                isChecked = s.enabled
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // Toggling rewrites only that script's enabled flag through update, and the row is
                // not rebuilt.
                setOnCheckedChangeListener { _, on -> update(s.id) { it.copy(enabled = on) } }
            })
            row.addView(button("编辑") { edit(s) })
            row.addView(button("删除") {
                // Deletes by id from the freshly read list, then redraws.
                config.saveBroadcastScriptList(config.getBroadcastScriptList().filter { it.id != s.id })
                renderScripts()
            })
            container.addView(row)
        }
    }

    private fun button(label: String, onClick: () -> Unit) = AppCompatButton(activity).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /**
     * Reads the whole stored list, replaces the entry with a matching id, and saves. An id that
     * matches nothing leaves the list as it was.
     */
    private fun update(id: String, change: (BroadcastScript) -> BroadcastScript) {
        config.saveBroadcastScriptList(config.getBroadcastScriptList().map { if (it.id == id) change(it) else it })
    }

    /**
     * The dialog starts from the text captured when the row was drawn. Blank input keeps the old
     * text, and the list is redrawn either way.
     */
    private fun edit(s: BroadcastScript) {
        val et = EditText(activity).apply { minLines = 3; setText(s.text) }
        AlertDialog.Builder(activity)
            .setTitle("编辑文稿")
            .setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val text = et.text.toString().trim()
                if (text.isNotBlank()) update(s.id) { it.copy(text = text) }
                renderScripts()
            }
            .show()
    }
}
