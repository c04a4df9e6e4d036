/*
 * Account returned by loginWithPassword; LoginActivity saves username and displayName and forwards
 * them to MainActivity.
 */
package com.valrara.voiceassistant

data class MofaUser(
    val id: String,
    val username: String,
    val displayName: String,
    val role: String,
)
