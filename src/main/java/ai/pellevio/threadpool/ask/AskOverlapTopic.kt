/*
 * Topic record with a DoubleArray embedding, which data-class equals compares by reference, not
 * contents.
 */
package ai.pellevio.threadpool.ask

data class AskOverlapTopic(
    val id: String,
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val embedding: DoubleArray,
    val people: List<String>,
    val statements: List<AskStatement>,
)
