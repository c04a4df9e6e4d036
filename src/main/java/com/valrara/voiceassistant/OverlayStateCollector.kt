/*
 * Passes each emitted overlay state on to the service's overlay, and does nothing while that
 * overlay is null.
 */
package com.valrara.voiceassistant

import kotlinx.coroutines.flow.FlowCollector

class OverlayStateCollector(
    private val service: AssistantService,
) : FlowCollector<AssistantService.OverlayState> {
    override suspend fun emit(value: AssistantService.OverlayState) {
        service.overlay?.update(
            value.status,
            value.speakingText,
            value.lastText,
            value.broadcasting,
        )
    }
}
