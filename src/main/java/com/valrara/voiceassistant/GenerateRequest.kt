/*
 * Runs one generation call on the service, waiting 1.2 seconds first when no question is given,
 * and logs any failure except cancellation as a status.
 */
package com.valrara.voiceassistant

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class GenerateRequest(
    private val question: String?,
    private val service: AssistantService,
    private val author: String,
) {
    suspend fun execute() {
        if (question == null) {
            delay(1200)
        }
        try {
            service.generate(question, author)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppState.log("生成失败: ${e.message}")
            AppState.setStatus("生成失败")
        }
    }
}
