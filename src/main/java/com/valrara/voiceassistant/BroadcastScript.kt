/*
 * Holds one broadcast script's id, text, enabled flag and speaker id.
 */
package com.valrara.voiceassistant

data class BroadcastScript(
    val id: String, val text: String,
    val enabled: Boolean = true,
    val speakerId: String = "",
)
