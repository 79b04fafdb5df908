/*
 * Pairs a question's text with an integer embedding group number.
 */
package ai.pellevio.threadpool.ask

data class AskOverlapQuestionSpec(
    val question: String,
    val embedGroup: Int,
)
