/*
 * Holds a neighbor's id, title and cosine score, with optional summary.
 */
package ai.pellevio.threadpool.ingest

data class TopicNeighborHit(
    val id: String,
    val title: String,
    val cosine: Double,
    val summary: String = ""
)
