/*
 * Plain, non-serializable value holding one topic with its summary, entity keys and cosine score.
 */
package ai.pellevio.threadpool.ask

data class AskIndexHit(
    val topicId: String,
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val cosine: Double
)
