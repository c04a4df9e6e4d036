/*
 * Builds the list of selectable voices by merging a server voice list, engine-specific voices and
 * the user's cloned voices, and keeps the merged result as JSON in Config. load fetches and
 * merges, saves a non-empty result through save, and otherwise returns static built-in lists.
 * cached parses that stored JSON back for offline use and for nameOf's display-name lookups. load
 * makes a synchronous request, so callers run it off the UI thread.
 */
package com.valrara.voiceassistant

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object VoiceCatalog {
    /**
     * Returns empty when the stored JSON is blank. Non-object entries and entries with a blank
     * voiceId are skipped, and a blank name falls back to the id.
     */
    fun cached(config: Config): List<VoiceOption> {
        val raw = config.voiceCatalogJson
        if (raw.isBlank()) {
            return emptyList()
        }
        // A top-level array that fails to parse yields an empty list through getOrDefault, not a
        // partial one.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val voiceId = obj.optString("voiceId").trim()
                    if (voiceId.isBlank()) {
                        continue
                    }
                    val name = obj.optString("name").ifBlank { voiceId }
                    add(VoiceOption(voiceId, name, obj.optBoolean("clone", false)))
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(config: Config, list: List<VoiceOption>) {
        val arr = JSONArray()
        // distinctBy keeps the first entry for each voiceId, so earlier items win on duplicates.
        list.distinctBy { it.voiceId }.forEach { opt ->
            arr.put(
                JSONObject()
                    .put("voiceId", opt.voiceId)
                    .put("name", opt.name)
                    .put("clone", opt.clone),
            )
        }
        config.voiceCatalogJson = arr.toString()
    }

    fun load(context: Context, config: Config): List<VoiceOption> {
        VoiceCloneStore.refresh(context, config)
        val clones = VoiceCloneStore.list(context, config).map {
            VoiceOption(it.voiceId, "克隆 · ${it.name}", clone = true)
        }
        // If the fetch throws, the cached non-clone entries stand in, because clones are added
        // back from the store below.
        val remote = runCatching { fetchSystem(config) }.getOrElse {
            cached(config).filterNot { opt -> opt.clone }
        }
        val fromEngine = if (config.ttsModel.contains("qwen-audio-3", ignoreCase = true)) {
            TtsVoices.QWEN_AUDIO.map { opt -> VoiceOption(opt.voiceId, opt.name) }
        } else {
            emptyList()
        }
        // The order sets precedence for a shared voiceId: the server name beats the engine list,
        // which beats the clone label.
        val merged = (remote + fromEngine + clones).distinctBy { it.voiceId }
        // Only a non-empty merge is saved. The fallback lists below are returned without touching
        // the stored catalog.
        if (merged.isNotEmpty()) {
            save(config, merged)
            return merged
        }
        return (TtsVoices.BUILT_IN + TtsVoices.QWEN + TtsVoices.QWEN_AUDIO)
            .map { VoiceOption(it.voiceId, it.name) }
            .distinctBy { it.voiceId }
    }

    /**
     * A blank id gets a fixed default label. Otherwise the lookup order is the cached catalog,
     * then config.voiceLabelFor, then the trimmed id itself.
     */
    fun nameOf(config: Config, voiceId: String): String {
        val id = voiceId.trim()
        if (id.isBlank()) {
            return "账号默认"
        }
        return cached(config).firstOrNull { it.voiceId == id }?.name
            ?: config.voiceLabelFor(id)
            ?: id
    }

    private fun fetchSystem(config: Config): List<VoiceOption> {
        val resp = MofaApiClient(config).call("GET", "/api/app/tts-voices", null)
        // A missing items array returns an empty list, which load treats as success, so the cache
        // fallback is skipped.
        val items = resp.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<VoiceOption>()
        for (i in 0 until items.length()) {
            val obj = items.optJSONObject(i) ?: continue
            val voiceId = obj.optString("voiceId").trim()
            if (voiceId.isBlank()) {
                continue
            }
            out.add(VoiceOption(voiceId, obj.optString("name").trim().ifBlank { voiceId }))
        }
        return out.distinctBy { it.voiceId }
    }
}
