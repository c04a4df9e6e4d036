/*
 * Forwards a live session id to the client's heartbeat call and returns its Int.
 */
package com.valrara.voiceassistant

internal suspend fun MofaApiClient.heartbeatCode(sessionId: String): Int = heartbeat(sessionId)
