package ai.pellevio.threadpool.api

/** The reply for one person's detail. */
data class PersonDetailResponse(
    val person: PersonSummary,
    val topics: PersonTopicsBucket
)
