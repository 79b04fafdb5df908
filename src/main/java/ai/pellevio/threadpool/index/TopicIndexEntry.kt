/*
 * Holds one topic row as it is written to or read from the topic index.
 */
package ai.pellevio.threadpool.index

data class TopicIndexEntry(
    val topicId: String,
    val title: String,
    val summary: String,
    val embedding: DoubleArray,
    val summaryHash: String?,
    val modelId: String,
    val entityKeys: List<String>,
)
