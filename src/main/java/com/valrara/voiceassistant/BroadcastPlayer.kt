/*
 * Takes broadcast items from the queue one at a time, plays each through the service, then pauses
 * before the next one.
 */
package com.valrara.voiceassistant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel

class BroadcastPlayer(
    private val queue: Channel<AssistantService.BroadcastItem>,
    private val service: AssistantService,
) {
    suspend fun execute(scope: CoroutineScope) {
        var lastHostName = ""
        for (item in queue) {
            // Items are skipped unplayed while the scope is inactive.
            if (!scope.isActive) continue
            service.playBroadcast(
                item.text,
                item.rewrite,
                item.voiceId,
                item.speed,
                item.emotion,
                item.hostName,
                item.language,
                item.personaPrompt,
            )
            val switchedHost = lastHostName.isNotBlank() &&
                item.hostName.isNotBlank() &&
                lastHostName != item.hostName
            // For example, host A then host B waits 450 ms, and A then A waits 180 ms. A blank
            // host name waits nothing and keeps the previous name.
            val pause = if (switchedHost) 450L else 180L
            if (item.hostName.isNotBlank()) delay(pause)
            lastHostName = item.hostName.ifBlank { lastHostName }
        }
    }
}
