/*
 * Holds a stored snapshot: question count, summed overlap and per-question results.
 */
package ai.pellevio.threadpool.ask

data class AskOverlapBaseline(
    val questionCount: Int,
    val totalOverlap: Int,
    val results: List<AskOverlapResult>,
)
