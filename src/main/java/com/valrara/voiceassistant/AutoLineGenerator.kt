/*
 * Asks the service for the next automatic host lines, using its current stage and segment indexes
 * and a new list copied from its recent entries.
 */
package com.valrara.voiceassistant

class AutoLineGenerator(
    private val service: AssistantService,
    private val config: Config,
    private val hosts: List<HostProfile>,
) {
    suspend fun execute(): Pair<List<HostLine>, String> =
        service.generateAutoLines(
            config,
            hosts,
            service.autoStageIndex,
            service.autoSegmentIndex,
            service.autoRecent.toList(),
        )
}
