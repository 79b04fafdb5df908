/*
 * Holds required who and what text plus optional when and kind strings.
 */
package ai.pellevio.threadpool.ask

data class AskOverlapStatementSpec(
    val who: String,
    val whenText: String? = null,
    val what: String,
    val kind: String? = null,
)
