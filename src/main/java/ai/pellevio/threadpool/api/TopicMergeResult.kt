/*
 * Result of a topic merge: the kept topic id, the member summaries, and the prior title and
 * summary.
 */
package ai.pellevio.threadpool.api

data class TopicMergeResult(
    val keepId: String,
    val memberSummaries: List<String>,
    val priorTitle: String,
    val priorSummary: String,
)
