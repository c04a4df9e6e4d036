/*
 * Holds one host's editable settings with defaults. Each new instance gets a fresh random UUID as
 * its id unless one is passed in, while copy keeps the existing id.
 */
package com.valrara.voiceassistant

import java.util.UUID

data class HostProfile(
    var id: String = UUID.randomUUID().toString(),
    var role: String = "MAIN",
    var order: Int = 0,
    var displayName: String = "主播",
    var personaPrompt: String = "",
    var voiceId: String = "",
    var voiceName: String = "",
    var speed: Float = 1.0f,
    var emotion: String = "",
    var language: String = "zh",
    var talkativeness: String = "NORMAL",
    var enabled: Boolean = true,
)
