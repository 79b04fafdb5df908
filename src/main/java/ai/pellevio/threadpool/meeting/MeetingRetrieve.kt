package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ask.AskRank

/**
 * Retrieval policy for meeting output. Question normalisation and fused ranking are shared with [AskRank].
 *
 * Noise filter: a candidate in the pool with a **ticket match** is kept even when its cosine is below the floor.
 * A candidate with no ticket match and a cosine below the floor is dropped.
 */
object MeetingRetrieve {
    /**
     * Default pool depth by cosine. Ticket-matching hits join the pool on top of these eight.
     */
    const val RETRIEVE_K = 8
    const val SEND_IDS = 3

    /** Noise floor: a candidate with no ticket match stays only if its cosine is at least this. */
    const val RETRIEVE_FLOOR = 0.74

    /**
     * Builds the pool from two tracks and removes duplicates: (1) every ticket-matching hit, so the pool size cannot push them out;
     * (2) the top retrieveK by cosine. Per topicId only the first one stays (no floor filter).
     */
    fun buildPool(
        question: String,
        hits: List<MeetingIndexHit>,
        retrieveK: Int = RETRIEVE_K
    ): List<MeetingIndexHit> {
        val byCosine = hits.sortedByDescending { it.cosine }
        val variants = listOf(question, question.uppercase())
        // Ticket keys are compared case-insensitively.
        val tickets = AskRank.ticketEntityKeys(variants).map { it.lowercase() }.toSet()
        // A retrieveK of 0 leaves only ticket hits. A value above hits.size takes every hit.
        val topK = byCosine.take(retrieveK)
        val ticketBearing = byCosine.filter { it.entityKeys.any { k -> k.lowercase() in tickets } }
        // Ticket hits come first, so distinctBy keeps a ticket-bearing hit over a higher-cosine
        // duplicate of the same topicId. The remaining top-K hits follow in cosine order.
        return (ticketBearing + topK).distinctBy { it.topicId }
    }

    fun candidates(
        question: String,
        hits: List<MeetingIndexHit>,
        retrieveK: Int = RETRIEVE_K,
        sendIds: Int = SEND_IDS
    ): Pair<List<String>, Map<String, Double>> {
        val variants = listOf(question, question.uppercase())
        // Ticket keys are compared case-insensitively (as in buildPool).
        val tickets = AskRank.ticketEntityKeys(variants).map { it.lowercase() }.toSet()
        val pooled = buildPool(question, hits, retrieveK).filter {
            // The floor applies only after pooling. A top-K hit at 0.70 with no ticket match is
            // dropped, and a ticket hit at 0.70 stays.
            it.cosine >= RETRIEVE_FLOOR || it.entityKeys.any { key -> key.lowercase() in tickets }
        }
        // The k passed here is the filtered pool's size, not retrieveK.
        return AskRank.askCandidates(question, pooled.map { it.toAskHit() }, pooled.size, sendIds)
    }
}
