package com.valrara.voiceassistant

/** 一首背景音乐。 */
data class BgmTrack(val uri: String = "", val name: String = "")
