/*
 * Holds one citation as four text fields, any of which may be null.
 */
package ai.pellevio.threadpool.api

data class AskCitationRow(
    val topicId: String?,
    val quote: String?,
    val who: String?,
    val whenText: String?,
)
