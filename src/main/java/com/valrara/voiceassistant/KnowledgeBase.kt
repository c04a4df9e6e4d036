package com.valrara.voiceassistant

/** A named knowledge base. */
data class KnowledgeBase(
    val id: String,
    val name: String,
    val content: String
)
