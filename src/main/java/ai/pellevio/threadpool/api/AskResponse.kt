/*
 * Bundles an answer, a none flag, topic summaries and citations; only answer may be null.
 */
package ai.pellevio.threadpool.api

data class AskResponse(
    val none: Boolean,
    val answer: String?,
    val topics: List<AskTopicSummary>,
    val citations: List<AskCitationRow>,
)
