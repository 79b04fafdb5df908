/*
 * Holds a question, two lists of strings and an integer overlap value.
 */
package ai.pellevio.threadpool.ask

data class AskOverlapResult(
    val question: String,
    val edgeTop3: List<String>,
    val localTop3: List<String>,
    val overlap: Int,
)
