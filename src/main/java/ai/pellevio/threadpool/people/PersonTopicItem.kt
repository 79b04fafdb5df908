package ai.pellevio.threadpool.people

/**
 * 人物に関わる話題の一行。
 */
data class PersonTopicItem(
    val id: String,
    val title: String,
    val summary: String?,
    val personRelation: String,
)
