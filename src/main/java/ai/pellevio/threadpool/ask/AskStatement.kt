/*
 * Immutable data record of four strings, where only whenText and kind are optional.
 */
package ai.pellevio.threadpool.ask

data class AskStatement(
    val who: String,
    val whenText: String = "",
    val what: String,
    val kind: String? = null,
)
