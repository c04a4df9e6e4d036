/*
 * Lists the emotion choices, with the empty default code first, and maps stored codes onto them.
 * normalize turns legacy names into current codes and any other unknown code into the empty
 * default, and label normalizes a code before looking up its text.
 */
package com.valrara.voiceassistant

/**
 * Emotion presets. "" means default (no hint), default always first.
 *
 * Compat: legacy values gentle/serious/neutral -> calm, excited -> happy.
 */
object Emotions {
    data class Option(val code: String, val label: String)

    val ALL: List<Option> = listOf(
        Option("", "默认"),
        Option("calm", "平静"),
        Option("happy", "开心"),
        Option("sad", "悲伤"),
        Option("angry", "生气"),
        Option("fearful", "害怕"),
        Option("surprised", "惊讶"),
        Option("disgusted", "厌恶"),
    )

    val SUPPORTED: Set<String> = ALL.map { it.code }.filter { it.isNotBlank() }.toSet()

    /** Legacy -> new code, unknown -> "" (default). */
    fun normalize(code: String): String {
        // Trimming and lowercasing first lets " Excited " map to happy and " CALM " to calm.
        val c = code.trim().lowercase()
        return when (c) {
            "gentle", "serious", "neutral" -> "calm"
            "excited" -> "happy"
            in SUPPORTED -> c
            else -> ""
        }
    }

    fun label(code: String): String {
        val c = normalize(code)
        return ALL.firstOrNull { it.code == c }?.label ?: "默认"
    }
}
