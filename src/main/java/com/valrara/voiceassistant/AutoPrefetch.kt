/*
 * Generates the next automatic lines in the background and stores them on the service with their
 * stage and segment.
 */
package com.valrara.voiceassistant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** 预生成下一段自动回复。 */
internal suspend fun CoroutineScope.autoPrefetch(
    token: Int,
    service: AssistantService,
    stage: Int,
    segment: Int,
    hosts: List<HostProfile>
) {
    val lines = runCatching {
        service.generateAutoLines(Config(service), hosts, stage, segment, service.autoRecent.toList())
    }.getOrNull()?.first
    // Results are dropped if the coroutine was cancelled, the service token no longer matches, or
    // generation threw or returned null.
    if (!isActive || token != service.autoPrefetchToken || lines == null) return
    service.autoPrefetchStage = stage
    service.autoPrefetchSegment = segment
    service.autoPrefetchLines = lines
}
