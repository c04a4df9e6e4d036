/*
 * Edits the host lineup: lists Config.hosts in order, adds a host with the next free role, edits
 * one host in a dialog built in code, moves a host up, removes one (never the main host), and on
 * save stores the list and sends it to the server, keeping the version the server returns. A
 * failed sync stays visible in the status line.
 */
package com.valrara.voiceassistant

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HostsActivity : AppCompatActivity() {
    /**
     * Stored talkativeness codes paired with their labels. An entry's index is its spinner
     * position.
     */
    private val talk = listOf("NORMAL" to "正常", "LOW" to "少说", "HIGH" to "多说")
    private lateinit var config: Config
    private lateinit var container: LinearLayout
    private lateinit var tvStatus: TextView
    /**
     * Working list for the screen. Edits change these HostProfile objects and the list order in
     * place, and they reach Config only through save.
     */
    private val hosts = mutableListOf<HostProfile>()
    /**
     * The voice catalog. edit loads it when it is still empty.
     */
    private var voices: List<VoiceOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hosts)
        config = Config(this)
        container = findViewById(R.id.hostsContainer)
        tvStatus = findViewById(R.id.tvHostsStatus)
        // Sorted once when the screen opens. After that, the list order is both the order shown
        // and the order saved.
        hosts += config.hosts.sortedWith(HostOrderComparator())
        voices = VoiceCatalog.cached(config)
        render()

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btnAddHost).setOnClickListener {
            val role = HostRoles.nextRole(hosts)
            // A new host gets the next role HostRoles gives, goes to the end (order = current
            // size) and takes the first host's language.
            hosts += HostProfile(role = role, order = hosts.size, displayName = HostRoles.shortLabel(role), language = hosts.first().language)
            render()
        }
        findViewById<AppCompatButton>(R.id.btnRestorePersonas).setOnClickListener {
            // The status line shows how many personas exist after the restore.
            tvStatus.text = "已恢复预设人设，共 ${config.restorePresetPersonas().size} 个人设"
        }
        findViewById<AppCompatButton>(R.id.btnSaveHosts).setOnClickListener { save() }
    }

    private fun render() {
        container.removeAllViews()
        // The main host is the one with the MAIN role, or the first host when none has it. It gets
        // no delete button.
        val mainId = (hosts.firstOrNull { it.role == HostRoles.MAIN } ?: hosts.first()).id
        hosts.forEachIndexed { i, h ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(this).apply {
                text = "${HostRoles.shortLabel(h.role)} · ${h.displayName} · ${VoiceCatalog.nameOf(config, h.voiceId)} · ${h.speed}x" + if (h.enabled) "" else " · 已停用"
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(0, 16, 0, 16)
                setOnClickListener { edit(h) }
            })
            // Moves host i up by removing it and inserting it at i-1. For example, moving B up in
            // [A, B, C] gives [B, A, C]. The order fields are renumbered only in save.
            if (i > 0) row.addView(button("上移") { hosts.add(i - 1, hosts.removeAt(i)); render() })
            // Removal is by object, so only this host goes even if two hosts look alike.
            if (h.id != mainId) row.addView(button("删除") { hosts.remove(h); render() })
            container.addView(row)
        }
    }

    private fun button(label: String, onClick: () -> Unit) = AppCompatButton(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /**
     * order is rewritten from list position and stored locally before the network call, so a
     * failed sync still keeps the local save.
     */
    private fun save() {
        hosts.forEachIndexed { i, h -> h.order = i }
        config.saveHosts(hosts)
        tvStatus.text = "已保存，正在同步到服务器…"
        lifecycleScope.launch {
            // Sends the stored hosts JSON with the version known so far. On success, the returned
            // version becomes hostsServerVersion, which the service compares against when it syncs
            // hosts.
            runCatching { withContext(Dispatchers.IO) { MofaApiClient(config).saveVoiceHosts(config.hostsJson(), config.hostsServerVersion) } }
                .onSuccess { config.hostsServerVersion = it; tvStatus.text = "已保存并同步到服务器（版本 $it）" }
                .onFailure { tvStatus.text = "已保存到本机，同步到服务器失败：${it.message ?: it.javaClass.simpleName}" }
        }
    }

    /**
     * The editor opens from a coroutine so the catalog can load on IO. A failed load gives an
     * empty list, and the editor still opens, retrying the load on the next open.
     */
    private fun edit(h: HostProfile) {
        lifecycleScope.launch {
            // The voice list is fetched only when the editor first opens without a cached catalog.
            if (voices.isEmpty()) voices = runCatching { withContext(Dispatchers.IO) { VoiceCatalog.load(this@HostsActivity, config) } }.getOrDefault(emptyList())
            showEditor(h)
        }
    }

    private fun showEditor(h: HostProfile) {
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        fun label(t: String) = form.addView(TextView(this).apply { text = t })
        // A selection of -1 (no match) is shown as the first item.
        fun spinner(items: List<String>, selected: Int) = Spinner(this).apply {
            adapter = ArrayAdapter(this@HostsActivity, android.R.layout.simple_spinner_dropdown_item, items)
            setSelection(selected.coerceAtLeast(0))
        }.also { form.addView(it) }

        label("显示名称")
        val etName = EditText(this).apply { setText(h.displayName) }.also { form.addView(it) }
        label("角色")
        val spRole = spinner(HostRoles.ORDER.map { HostRoles.label(it) }, HostRoles.ORDER.indexOf(h.role))
        label("音色")
        // Starts with the blank default voice and the host's current voice, followed by the
        // catalog. distinctBy keeps the first entry for each id, so the current voice is listed
        // even when the catalog lacks it, and the index lookup below always finds it.
        val voiceOptions = (listOf(VoiceOption("", VoiceCatalog.nameOf(config, "")), VoiceOption(h.voiceId, VoiceCatalog.nameOf(config, h.voiceId))) + voices).distinctBy { it.voiceId }
        val spVoice = spinner(voiceOptions.map { it.name }, voiceOptions.indexOfFirst { it.voiceId == h.voiceId })
        label("语速（0.5~2.0）")
        val etSpeed = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(h.speed.toString())
        }.also { form.addView(it) }
        label("情绪")
        // The stored emotion is normalised before lookup, so older or variant codes still select
        // the right entry.
        val spEmotion = spinner(Emotions.ALL.map { it.label }, Emotions.ALL.indexOfFirst { it.code == Emotions.normalize(h.emotion) })
        label("语言")
        val spLang = spinner(Languages.ALL.map { it.label }, Languages.ALL.indexOfFirst { it.code == h.language })
        label("话量")
        val spTalk = spinner(talk.map { it.second }, talk.indexOfFirst { it.first == h.talkativeness })
        val cbEnabled = CheckBox(this).apply { text = "启用"; isChecked = h.enabled }.also { form.addView(it) }

        label("人设")
        // Local copy, replaced after a deletion so the spinner and the save logic work from the
        // same list.
        var personas = config.personas
        fun personaItems() = listOf("自定义") + personas.map { "${it.name}（${it.tag}）" }
        // Position 0 is the custom entry and persona k sits at position k+1. A prompt that matches
        // no persona gives -1 + 1 = 0.
        val initial = personas.indexOfFirst { it.prompt == h.personaPrompt } + 1
        val spPersona = spinner(personaItems(), initial)
        val etPrompt = EditText(this).apply { minLines = 3; setText(h.personaPrompt) }
        spPersona.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing a persona copies its prompt into the text box. Choosing the custom
                // entry leaves the text as it is.
                personas.getOrNull(position - 1)?.let { etPrompt.setText(it.prompt) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        form.addView(button("删除所选人设") {
            // With the custom entry selected, nothing happens. Otherwise it deletes the selected
            // persona, saves the list and resets the spinner to a new adapter, while the prompt
            // text stays.
            val p = personas.getOrNull(spPersona.selectedItemPosition - 1) ?: return@button
            personas = personas.filter { it.id != p.id }
            config.savePersonas(personas)
            spPersona.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, personaItems())
        })
        form.addView(etPrompt)

        AlertDialog.Builder(this)
            .setTitle("编辑主播")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val newRole = HostRoles.ORDER[spRole.selectedItemPosition]
                // Taking a role that another host holds swaps the two, so there stays one main host.
                hosts.firstOrNull { it !== h && it.role == newRole }?.role = h.role
                h.role = newRole
                // A blank name falls back to the role's short label.
                h.displayName = etName.text.toString().trim().ifBlank { HostRoles.shortLabel(newRole) }
                val voice = voiceOptions[spVoice.selectedItemPosition]
                h.voiceId = voice.voiceId
                // The default (blank) voice stores an empty voice name.
                h.voiceName = if (voice.voiceId.isBlank()) "" else voice.name
                // Unparsable text keeps the old speed, and the result is clamped. For example, 3
                // becomes 2.0 and 0.1 becomes 0.5.
                h.speed = (etSpeed.text.toString().toFloatOrNull() ?: h.speed).coerceIn(0.5f, 2.0f)
                h.emotion = Emotions.ALL[spEmotion.selectedItemPosition].code
                h.language = Languages.ALL[spLang.selectedItemPosition].code
                h.talkativeness = talk[spTalk.selectedItemPosition].first
                h.enabled = cbEnabled.isChecked
                h.personaPrompt = etPrompt.text.toString().trim()
                if (h.personaPrompt.isNotBlank()) {
                    val chosen = personas.getOrNull(spPersona.selectedItemPosition - 1)
                    // A changed custom persona is updated in place; a changed preset or a new
                    // prompt becomes a new custom persona.
                    val persona = personas.firstOrNull { it.prompt == h.personaPrompt }
                        ?: if (chosen != null && !chosen.builtIn) {
                            chosen.copy(prompt = h.personaPrompt).also { p -> config.savePersonas(personas.map { if (it.id == p.id) p else it }) }
                        } else {
                            Persona("custom-" + UUID.randomUUID(), "${h.displayName}的人设", "自定义", h.personaPrompt, false).also { config.savePersonas(personas + it) }
                        }
                    // Only the main host's persona becomes the active persona.
                    if (h.role == HostRoles.MAIN) config.activePersonaId = persona.id
                }
                // Redraws to show the changes. The host list itself is stored only when the save
                // button is pressed.
                render()
            }
            .show()
    }
}
