/*
 * Topic input whose optional fields default to null, with an integer embedGroup instead of a
 * vector.
 */
package ai.pellevio.threadpool.ask

data class AskOverlapTopicSpec(
    val id: String,
    val title: String,
    val summary: String? = null,
    val entityKeys: List<String>? = null,
    val embedGroup: Int,
    val people: List<String>? = null,
    val statements: List<AskOverlapStatementSpec>? = null,
)
