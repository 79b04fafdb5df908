package ai.pellevio.threadpool.api

/** 人物詳細のレスポンス。 */
data class PersonDetailResponse(
    val person: PersonSummary,
    val topics: PersonTopicsBucket
)
