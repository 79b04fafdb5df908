/*
 * Turns nearest-neighbour topic hits into meeting hits, keeping at most RETRIEVE_K of them in
 * their given order.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.index.TopicNearestHit

object MeetingIndexHits {
    const val RETRIEVE_K: Int = 8

    fun fromNearest(
        hits: List<TopicNearestHit>,
        retrieveK: Int = RETRIEVE_K,
    ): List<MeetingIndexHit> {
        // take keeps the first retrieveK hits, e.g. ten hits with K 8 give eight; zero gives an
        // empty list.
        return hits.take(retrieveK).map { hit ->
            val entry = hit.entry
            // lastSeenAt is left null.
            MeetingIndexHit(
                topicId = entry.topicId,
                title = entry.title,
                summary = entry.summary,
                entityKeys = entry.entityKeys,
                cosine = hit.cosine,
            )
        }
    }
}
