/*
 * Holds one topic match from a meeting index lookup and converts it to the ask-side hit type.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ask.AskIndexHit

data class MeetingIndexHit(
    val topicId: String,
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val cosine: Double,
    val lastSeenAt: String? = null,
) {
    /**
     * lastSeenAt is not carried over into the ask hit.
     */
    fun toAskHit(): AskIndexHit = AskIndexHit(
        topicId = topicId,
        title = title,
        summary = summary,
        entityKeys = entityKeys,
        cosine = cosine,
    )
}
