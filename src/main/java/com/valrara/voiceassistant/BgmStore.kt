/*
 * Saves background-music state as one JSON string under a single SharedPreferences key and reads
 * it back. load maps each JSON field to BgmState and falls back to a default for any missing
 * field. save writes every field, so the field names in the two methods must stay the same.
 */
package com.valrara.voiceassistant

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** BGM 状态（曲库 / 播放模式 / 音量 / 静音 / 开关）的本地持久化。 */
object BgmStore {
    private const val PREFS = "bgm"
    private const val KEY = "state"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): BgmState {
        val raw = prefs(context).getString(KEY, "").orEmpty()
        // A blank value, such as on first launch, returns the default state without parsing.
        if (raw.isBlank()) return BgmState()
        return try {
            val json = JSONObject(raw)
            val arr = json.optJSONArray("tracks") ?: JSONArray()
            // Entries that are not objects, or that have a blank uri, are dropped. A blank name
            // falls back to the uri, so the track shows its uri as its name.
            val tracks = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val uri = o.optString("uri").trim()
                if (uri.isBlank()) null else BgmTrack(uri = uri, name = o.optString("name").ifBlank { uri })
            }
            BgmState(
                tracks = tracks,
                mode = json.optInt("mode", BgmState.MODE_SEQUENCE),
                volume = json.optDouble("volume", 0.6).toFloat().coerceIn(0f, 1f),
                muted = json.optBoolean("muted", false),
                enabled = json.optBoolean("enabled", false),
                currentUri = json.optString("currentUri").ifBlank { null },
            )
        } catch (_: Exception) {
            BgmState()
        }
    }

    fun save(context: Context, state: BgmState) {
        val arr = JSONArray()
        state.tracks.forEach { arr.put(JSONObject().put("uri", it.uri).put("name", it.name)) }
        val json = JSONObject()
        json.put("tracks", arr)
        json.put("mode", state.mode)
        json.put("volume", state.volume)
        json.put("muted", state.muted)
        json.put("enabled", state.enabled)
        json.put("currentUri", state.currentUri ?: "")
        // Each save overwrites the whole state, and apply() writes to disk asynchronously.
        prefs(context).edit().putString(KEY, json.toString()).apply()
    }
}
