package ai.pellevio.threadpool.api

/**
 * One person entry with display data and topic stats. id may be null.
 */
data class PersonSummary(
    val id: String?,
    val displayName: String,
    val avatarUrl: String?,
    val stats: PersonStats
)
