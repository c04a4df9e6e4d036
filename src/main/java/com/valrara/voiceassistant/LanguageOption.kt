package com.valrara.voiceassistant

/** A supported output language. [nativeName] is what the prompt names. */
data class LanguageOption(
    val code: String,
    val label: String,
    val nativeName: String,
    val ttsType: String
)
