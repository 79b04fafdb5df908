/*
 * Pairs thread and topic counts with a list of rollup hints.
 */
package ai.pellevio.threadpool.ingest

data class TopicCommitResult(
    val threads: Int,
    val topics: Int,
    val rollups: List<TopicRollupHint>
)
