/*
 * Holds one voice choice: its id, display name and whether it is a clone.
 */
package com.valrara.voiceassistant

data class VoiceOption(
    val voiceId: String,
    val name: String,
    val clone: Boolean = false,
)
