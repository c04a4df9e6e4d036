/*
 * Immutable background music settings handed to BgmPlayer.sync, with mode taking one of the three
 * MODE_ constants below.
 */
package com.valrara.voiceassistant

/** 后台音乐的播放状态。 */
data class BgmState(
    val tracks: List<BgmTrack> = emptyList(),
    val mode: Int = MODE_SEQUENCE,
    /** 0.0 - 1.0 线性音量 */
    val volume: Float = 0.6f,
    val muted: Boolean = false,
    /** true 才允许播放；false 时暂停 */
    val enabled: Boolean = false,
    /** 当前曲目 uri */
    val currentUri: String? = null
) {
    companion object {
        const val MODE_SEQUENCE = 0
        const val MODE_RANDOM = 1
        const val MODE_SINGLE = 2

        /**
         * Any value other than RANDOM or SINGLE, unknown ones included, is labelled as sequence
         * loop.
         */
        fun modeLabel(mode: Int) = when (mode) {
            MODE_RANDOM -> "随机"
            MODE_SINGLE -> "单曲循环"
            else -> "顺序循环"
        }
    }
}
