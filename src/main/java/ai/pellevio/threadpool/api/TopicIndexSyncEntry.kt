/*
 * One topic's index record: title, summary, embedding vector with its model id, entity keys and
 * update time.
 */
package ai.pellevio.threadpool.api

data class TopicIndexSyncEntry(
    val topicId: String,
    val title: String,
    val summary: String,
    val embedding: List<Double>,
    val summaryHash: String?,
    val modelId: String,
    val entityKeys: List<String>,
    val updatedAt: String,
)
