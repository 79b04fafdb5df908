package ai.pellevio.threadpool.api

/**
 * Per-person topic counts and the time of the last interaction.
 */
data class PersonStats(
    val topicCount: Int,
    val needsMeCount: Int,
    val blockingMeCount: Int,
    val lastInteraction: String?
)
