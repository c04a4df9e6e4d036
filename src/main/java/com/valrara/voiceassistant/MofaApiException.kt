/*
 * An exception carrying a numeric code and response body; LoginActivity treats codes 401 and 403
 * as authentication failure.
 */
package com.valrara.voiceassistant

class MofaApiException(
    val code: Int,
    message: String,
    val body: String = "",
) : Exception(message)
