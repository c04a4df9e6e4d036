/*
 * Forwards a device id to the client's heartbeat call and returns its Int.
 */
package com.valrara.voiceassistant

internal suspend fun MofaApiClient.heartbeatCode(deviceId: String): Int = heartbeat(deviceId)
