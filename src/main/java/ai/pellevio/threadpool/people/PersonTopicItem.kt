package ai.pellevio.threadpool.people

/**
 * One topic row in a person's detail.
 */
data class PersonTopicItem(
    val id: String,
    val title: String,
    val summary: String?,
    val personRelation: String,
)
