package ai.pellevio.threadpool.api

/** Topics grouped by involvement. */
data class PersonTopicsBucket(
    val needsMe: List<PersonTopicRow>,
    val blockingMe: List<PersonTopicRow>,
    val participated: List<PersonTopicRow>,
    val unfollowed: List<PersonTopicRow>
)
