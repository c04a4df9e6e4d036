/*
 * Holds the four output languages and derives everything language-specific from a code. find
 * resolves a null or unknown code to Simplified Chinese, and the other helpers branch on that
 * resolved code. Together they supply a test sentence, a script check for generated text, and a
 * directive string whose wording places it after other prompt rules.
 */
package com.valrara.voiceassistant

/** The output languages the app supports. Unknown codes fall back to the first entry. */
object Languages {

    val ALL = listOf(
        LanguageOption("zh", "简体中文", "简体中文", ttsType = "Chinese"),
        LanguageOption("en", "English", "English", ttsType = "English"),
        LanguageOption("ja", "日本語", "Japanese (日本語)", ttsType = "Japanese"),
        LanguageOption("ko", "한국어", "Korean (한국어)", ttsType = "Korean")
    )

    /**
     * Null, empty or unmatched codes all return ALL[0], the zh entry.
     */
    fun find(code: String?): LanguageOption = ALL.firstOrNull { it.code == code } ?: ALL[0]

    fun name(code: String?): String = find(code).nativeName

    /**
     * Checks only the CJK Unified Ideographs block U+4E00–U+9FFF, so kana and Hangul alone return
     * false.
     */
    fun containsCjk(text: String): Boolean = text.any { it.code in 0x4E00..0x9FFF }

    /** Rough check that [text] uses the script of the target language. */
    fun looksLikeTarget(text: String, code: String?): Boolean =
        when (find(code).code) {
            "zh" -> true
            "ja" -> text.any { ch -> ch.code in 0x3040..0x30FF }
            "ko" -> text.any { ch -> ch.code in 0xAC00..0xD7AF }
            else -> !containsCjk(text)
        }

    /** A short sample sentence for a voice test. */
    fun testText(code: String?): String = when (find(code).code) {
        "zh" -> "你好，这是一段语音测试。"
        "ja" -> "こんにちは、これは音声テストです。"
        "ko" -> "안녕하세요, 음성 테스트입니다."
        else -> "Hello, this is a voice test."
    }

    /**
     * zh gets a short Chinese rule. ja gets its own English text, because Japanese uses kanji. en
     * and ko share a template that forbids Chinese characters outright and names the language by
     * nativeName, for example "Korean (한국어)".
     */
    fun directive(code: String?): String {
        val lang = find(code)
        return when {
            lang.code == "zh" -> buildString {
                append("[语言要求 — 绝对优先，覆盖以上所有规则] ")
                append("无论观众、人设、知识库或话术使用什么语言，你的每一条输出都只能使用简体中文，不要翻译成其他语言。")
            }
            lang.code == "ja" -> buildString {
                append("[Language requirement — ABSOLUTE, overrides every rule above]\n")
                append("Write natural Japanese using kanji, hiragana and katakana, the way a native Japanese speaker would speak.\n")
                append("Do NOT write Simplified Chinese sentences and do not mix Chinese grammar into Japanese. Translate any Chinese source into natural Japanese first.\n")
                append("Output ONLY Japanese (kanji + hiragana + katakana).")
            }
            else -> buildString {
                append("[Language requirement — ABSOLUTE, overrides every rule above]\n")
                append("The audience, persona, knowledge base and scripts may all be in Chinese. That does not matter.\n")
                append("You MUST write EVERY word of your output in ").append(lang.nativeName).append(".\n")
                append("Do NOT output any Chinese characters (汉字) at all. Do not mix Chinese and ").append(lang.nativeName).append(".")
                append(" Do not answer in Chinese even if the input is Chinese.\n")
                append("If the source text is Chinese, translate it silently in your head and output only ").append(lang.nativeName).append(".")
            }
        }
    }
}
