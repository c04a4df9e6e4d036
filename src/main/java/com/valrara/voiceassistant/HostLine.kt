/*
 * Pairs a line of text with the id of the host who speaks it.
 */
package com.valrara.voiceassistant

data class HostLine(
    val hostId: String,
    val text: String,
)
