package ai.pellevio.threadpool.spaces

import ai.pellevio.threadpool.api.SpaceInfo

/**
 * Pure helpers for space-aware onboarding copy and gates.
 */
object SpaceOnboarding {

    /** Hint for the opt-in meeting features (pre-brief and companion HUD). */
    const val MEETING_FEATURES_HINT =
        "Pre-brief and companion HUD. Off by default."

    fun spaceIds(spaces: List<SpaceInfo>): List<String> = spaces.map { it.id }

    /**
     * When OAuth / integrations cannot start yet. Null when a space is available.
     * [activeSpaceId] wins when non-null; otherwise fall back to the first space.
     */
    fun oauthBlockedReason(activeSpaceId: String?, spaceIds: List<String>): String? {
        // A non-null activeSpaceId wins even when spaceIds is empty; the message shows only when
        // both are missing.
        val resolved = activeSpaceId ?: spaceIds.firstOrNull()
        return if (resolved == null) {
            "Create a space in Settings before connecting an integration."
        } else {
            null
        }
    }

    /**
     * Status card copy after sign-in; null when no extra line should render.
     */
    fun signedInStatus(spaceCount: Int, e2eeReady: Boolean): String? =
        when {
            // Order matters: with zero spaces the create-space prompt wins, even when e2eeReady is
            // true.
            spaceCount == 0 -> "Create your first space in Settings to connect integrations and sync topics."
            e2eeReady -> "E2EE ready"
            else -> null
        }
}
