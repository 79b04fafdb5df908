/*
 * Holds merged key, people and blocking lists with a link count.
 */
package ai.pellevio.threadpool.ingest

data class TopicMergedMaps(
    val entityKeys: List<String>,
    val people: List<String>,
    val blockedBy: List<String>,
    val blocking: List<String>,
    val sourceLinkCount: Int
)
