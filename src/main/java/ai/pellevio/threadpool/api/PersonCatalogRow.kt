package ai.pellevio.threadpool.api

/**
 * One person's row of the people catalog (needs-me / blocking-me / participated / topic counts, last interaction, platforms).
 */
data class PersonCatalogRow(
    val displayName: String,
    val personId: String?,
    val needsMeCount: Int,
    val blockingMeCount: Int,
    val participatedCount: Int,
    val topicCount: Int,
    val lastInteraction: String?,
    val platforms: List<String>
)
