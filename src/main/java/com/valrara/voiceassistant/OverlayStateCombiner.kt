/*
 * Builds one AssistantService.OverlayState from the four values given to invoke, copying each one
 * unchanged with no defaults or checks.
 */
package com.valrara.voiceassistant

// 将悬浮窗需要的几项状态合并为一个 OverlayState。
class OverlayStateCombiner {
    operator fun invoke(
        status: String,
        broadcasting: Boolean,
        speakingText: String,
        lastText: String,
    ): AssistantService.OverlayState =
        AssistantService.OverlayState(
            status = status,
            broadcasting = broadcasting,
            speakingText = speakingText,
            lastText = lastText,
        )
}
