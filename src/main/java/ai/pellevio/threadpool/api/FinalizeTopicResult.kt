package ai.pellevio.threadpool.api

/** The result of finalizing a topic. */
data class FinalizeTopicResult(
    val title: String,
    val summary: String,
    val prompt: String,
    val rawResponse: String,
    val model: String
)
