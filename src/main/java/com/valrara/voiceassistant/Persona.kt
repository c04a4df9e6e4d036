/*
 * Holds one persona: id, name, short tag, prompt text, and whether it is a built-in preset.
 */
package com.valrara.voiceassistant

data class Persona(
    val id: String,
    val name: String,
    val tag: String,
    val prompt: String,
    val builtIn: Boolean,
)
