/*
 * Maps the four host role codes to Chinese display labels, and suggests a role for a newly added
 * host by walking ORDER and taking the first role that no existing profile holds.
 */
package com.valrara.voiceassistant

/**
 * Supported host roles.
 *   MAIN    主播（主讲）
 *   CO      副播（捧哏）
 *   THIRD   三播
 *   FOURTH  四播
 */
object HostRoles {
    const val MAIN = "MAIN"
    const val CO = "CO"
    const val THIRD = "THIRD"
    const val FOURTH = "FOURTH"

    val ORDER = listOf(MAIN, CO, THIRD, FOURTH)

    fun label(role: String): String = when (role) {
        CO -> "副播（捧哏）"
        MAIN -> "主播（主讲）"
        THIRD -> "三播"
        FOURTH -> "四播"
        else -> role
    }

    /** Short label for compact UI (chips, headers). */
    fun shortLabel(role: String): String = when (role) {
        MAIN -> "主播"
        CO -> "副播"
        THIRD -> "三播"
        FOURTH -> "四播"
        else -> role
    }

    /** Next role to suggest when adding a new host (one per role). */
    fun nextRole(existing: List<HostProfile>): String {
        for (r in ORDER) if (existing.none { it.role == r }) return r
        // Once all four roles are taken, every further host is suggested FOURTH again.
        return FOURTH
    }
}
