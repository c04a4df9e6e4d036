package com.valrara.voiceassistant

/**
 * Shapes reply text for speech models: cleanup before TTS, emotion labels,
 * Qwen Audio instructions and inline vocal cues.
 */
object LiveVoice {

    private val codeBlock = Regex("")
    private val markdown = Regex("")
    private val url = Regex("")
    private val email = Regex("")
    private val emoji = Regex("")
    private val spaces = Regex("")
    private val blankLines = Regex("")
    private val bareConnector = Regex(
        "(但是|不过|然后|所以|其实|你看|就是说|而且|因为|家人们|宝子们)" +
            "(?=[^，。！？、,.!?…])",
    )

    private data class FillerStyle(val leading: List<String>, val tail: String)

    // Qwen control tags; text that already carries one is left as it is.
    private val qwenTags = listOf(
        "", "[amazed]", "[trembling]", "[angry]",
        "[excited]", "[sarcastic]", "[curious]", "[bored]",
        "[tired]", "[scornful]", "[shouting]", "[asmr]",
        "[panicked]", "[mischievously]", "[empathetic]",
        "[whispers]", "[reluctantly]", "[crying]", "[serious]",
        "[very slowly]", "[very fast]", "[laughing]", "[sighing]",
        "[gasp]", "[clears throat]", "[giggles]", "[cough]",
        "[snorts]",
    )

    private val fillerStyle = FillerStyle(listOf("", "", "", "", ""), "")

    private val interjections = setOf(
        "(laughs)",
        "(chuckle)",
        "(coughs)",
        "(clear-throat)",
        "(groans)",
        "(breath)",
        "(pant)",
        "(inhale)",
        "(exhale)",
        "(gasps)",
        "(sniffs)",
        "(sighs)",
        "(snorts)",
        "(lip-smacking)",
        "(humming)",
        "(hissing)",
        "",
        "(sneezes)",
    )

    fun prepare(raw: String): String {
        if (raw.isBlank()) return raw
        if (
            "<#" in raw ||
            "(breath)" in raw ||
            "" in raw ||
            "(laughs)" in raw ||
            "(sighs)" in raw ||
            "(chuckle)" in raw
        ) return raw.trim()

        // Strip formatting such as Markdown, emoji, URLs and e-mail addresses
        // so TTS receives only speech.
        var text = raw.trim()
        text = codeBlock.replace(text, " ")
        text = markdown.replace(text, "")
        text = url.replace(text, "")
        text = email.replace(text, "")
        text = emoji.replace(text, "")
        text = blankLines.replace(text, "")
        text = text
            .replace(Regex(""), "")
            .replace(Regex(""), "……")
            .replace(spaces, " ")
            .replace(Regex(""), "")
        text = bareConnector.replace(text, "")
            .trim()
            .trimStart('，', ',', '。')
        if (text.isBlank()) return raw.trim()
        if (text.last() !in "") text += ""
        return text
    }

    fun stageEmotion(stage: Int): String = when (stage) {
        0, 1, 2, 3, 7, 8, 9 -> "happy"
        else -> ""
    }

    fun emotionFor(text: String): String {
        // Keyword groups mapped to an emotion label; the first matching group wins.
        if (listOf("", "", "", "", "", "", "", "", "", "").any { it in text }) {
            return "calm"
        }
        if (listOf("", "", "", "", "", "", "").any { it in text }) {
            return "surprised"
        }
        if (listOf("", "", "", "", "").any { it in text }) {
            return ""
        }
        if (
            listOf("", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "").any { it in text }
        ) {
            return "happy"
        }
        return ""
    }

    fun isQwenAudio(model: String): Boolean =
        model.lowercase().let { it.contains("qwen-audio-3") && it.contains("") }

    /**
     * Composes the Qwen Audio instruction: a fixed speaker description, a
     * language directive and a tone clause for the normalized emotion.
     */
    fun qwenInstruction(
        emotion: String,
        languageCode: String = "",
    ): String {
        val mapped = Emotions.normalize(emotion)
        val emotionTrait = when (mapped) {
            "happy" -> "情绪开心、热情，但不要喊，不要每句都上扬。"
            "sad" -> "语气低沉、慢一点，不要哭腔。"
            "angry" -> "语气强硬但克制，不要吼。"
            "calm" -> ""
            "fearful" -> ""
            "disgusted" -> ""
            "surprised" -> "带一点惊讶和上扬，但保持自然。"
            else -> "语气自然、放松。"
        }
        return "角色：真人电商主播，25-32岁；" +
            "音色自然；语速中速偏快但有停顿；音量适中；吐字清晰但不播音；" +
            "情绪真实；语气亲切；性格外向但不过度表演。" +
            "你正在做真实电商直播，像真人主播对着镜头说话：" +
            "口语化、自然、有停顿，句尾不要一直上扬，不要一字一顿，" +
            "不要朗读腔，不要播音腔。说话时自然换气，允许轻微呼吸声；" +
            "咳嗽、清嗓、叹气只在合适的地方出现，不要夸张。" +
            qwenLanguageDirective(languageCode) + emotionTrait
    }

    // Sentence asking the model to speak in the requested language.
    private fun qwenLanguageDirective(code: String): String =
        when (
            when {
                code.startsWith("English", ignoreCase = true) -> ""
                code.startsWith("Japanese", ignoreCase = true) -> ""
                code.startsWith("Korean", ignoreCase = true) -> ""
                else -> ""
            }
        ) {
            "en" -> "请用英语表达。"
            "ja" -> "请用日语表达。"
            "ko" -> "请用韩语表达。"
            else -> ""
        }

    private fun performQwen(text: String, language: String): String {
        var s = text.trim()
        if (s.isBlank()) return s
        // Already tagged: don't stack another layer.
        if (qwenTags.any { it in s }) return s
        // Drop existing interjections and pause marks, then map spoken cues to Qwen tags.
        for (tag in interjections) s = s.replace(tag, "")
        s = s.replace(Regex("<#[0-9.]+#>"), "")
        s = s.replace("", "[laughing]")
            .replace("哈哈", "[laughing]")
            .replace("呵呵", "[giggles]")
            .replace("嘿嘿", "[giggles]")
            .replace("", "[giggles]")
            .replace("", "[cough]")
            .replace("", "[clears throat]")
            .replace("", "[sighing]")
            .replace("", "[sighing]")
            .replace("", "[gasp]")
            .replace("", "[gasp]")
        if ("" !in s) s = s.replace("", "[snorts]")
        // One style tag for the whole text; the first matching cue wins.
        val insert = when {
            "" in s || "悄悄" in s -> "[whispers]"
            "慢慢" in s || "" in s -> "[very slowly]"
            "" in s || "" in s -> "[trembling]"
            "" in s || "" in s || "" in s -> "[very fast]"
            "" in s || "" in s || "" in s || "" in s -> "[empathetic]"
            "" in s || "" in s || "" in s || "" in s -> "[curious]"
            "" in s || "" in s || "" in s ||
                "" in s || "" in s || "" in s -> "[amazed]"
            "" in s || "" in s || "" in s ||
                "" in s || "" in s || "" in s -> "[excited]"
            "" in s || "" in s || "" in s ||
                "" in s || "" in s || "" in s -> "[serious]"
            "" in s || "" in s || "" in s -> ""
            "" in s || "" in s -> "[tired]"
            "" in s || "" in s -> "[angry]"
            "" in s || "" in s -> "[crying]"
            "" in s || "" in s -> "[mischievously]"
            else -> ""
        }
        // Split into sentences; fillers are added only for the matching language code.
        val sentences = Regex("")
            .split(s)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val langCode = Languages.find(language).code
        if (sentences.isNotEmpty()) {
            s = if (langCode == "") {
                sentences.mapIndexed { i, sentence ->
                    qwenFiller(sentence, i)
                }.joinToString("")
            } else {
                sentences.joinToString("")
            }
        }
        return if (insert.isBlank()) {
            s
        } else {
            insert + s
        }
    }

    private fun qwenFiller(sentence: String, index: Int): String {
        val style = fillerStyle
        // Short sentences stay unchanged.
        if (sentence.length < 6) return sentence
        var s = sentence
        val len = s.length
        // Cheap deterministic pick so fillers vary between sentences.
        val pick = ((s.hashCode() % 7) + 7) % 7
        if (index > 0 && pick in style.leading.indices) {
            val f = style.leading[pick]
            val head = f.trimEnd(*charArrayOf())
            if (!s.startsWith(head)) s = f + s
        } else if (pick == style.leading.size && style.tail.isNotBlank()) {
            if (!s.contains("") && !s.contains("?") && len in 10..60) {
                val last = s.last()
                if (last == '!' || last == '。' || last == '！') {
                    s = s.dropLast(1) + "" + style.tail + last
                }
            }
        }
        return s
    }

    fun perform(text: String, model: String, language: String = ""): String {
        if (isQwenAudio(model)) return performQwen(text, language)
        if (!model.contains("speech-2.8", ignoreCase = true)) return text
        var s = text.trim()
        if (s.isBlank()) return s

        // Leave text that already has pause marks or interjections.
        if ("<#" in s || interjections.any { it in s }) return s

        s = s
            .replace("哈哈", "(laughs)")
            .replace("呵呵", "(chuckle)")
            .replace("", "(sighs)，")
            .replace("", "(sighs)")
        val prefix = when {
            "" in s || "" in s -> "(clear-throat)"
            "" in s -> "(sneezes)"
            "" in s || "" in s || "" in s ||
                "" in s || "" in s || "" in s -> "(gasps)"
            "" in s || "" in s -> "(humming)"
            "" in s -> "(hissing)"
            "" in s && "" in s -> "(pant)"
            "" in s -> "(sighs)"
            "" in s && "" in s -> "(sniffs)"
            else -> ""
        }

        val sentences = s
            .split(Regex(""))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (sentences.size > 1) {
            // Join sentences with a rotating pause and an occasional breathing cue.
            s = buildString {
                sentences.forEachIndexed { i, sentence ->
                    append(sentence)
                    if (i < sentences.lastIndex) {
                        val pause = when (i % 4) {
                            0 -> ""
                            1 -> ""
                            2 -> ""
                            else -> ""
                        }
                        append(pause)
                        if (i % 4 == 1) {
                            append("(breath)")
                        } else if (i % 7 == 3) {
                            append("(inhale)")
                        } else if (i % 9 == 5) {
                            append("(exhale)")
                        }
                    }
                }
            }
        }

        // Long spoken clauses get a soft breathing cue after the first comma.
        if ("(breath)" !in s && s.length >= 40) {
            val idx = s.indexOf('，')
            if (idx in 12 until s.length - 12) {
                s = s.substring(0, idx + 1) + "(breath)" + s.substring(idx + 1)
            }
        }

        // At most one lip-smacking cue, placed after the first full stop.
        if (
            listOf("", "", "", "", "", "").any { it in s } &&
            "(lip-smacking)" !in s
        ) {
            val anchor = s.indexOf('。')
            if (anchor > 0) {
                s = s.substring(0, anchor + 1) + "(lip-smacking)" + s.substring(anchor + 1)
            }
        }

        // Add at most one leading cue, picked deterministically from the text.
        val pick = ((s.hashCode() % 8) + 8) % 8
        s = when {
            prefix.isNotBlank() -> prefix + s
            s.length >= 14 && pick == 0 && !s.startsWith("") && !s.startsWith("") -> "" + s
            s.length >= 60 && pick == 1 -> "(clear-throat)" + s
            else -> s
        }

        return s
    }
}
