package ai.pellevio.threadpool.api

/** 「整理事項」の成果物。 */
data class FinalizeTopicResult(
    val title: String,
    val summary: String,
    val prompt: String,
    val rawResponse: String,
    val model: String
)
