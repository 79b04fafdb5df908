/*
 * Scores stored topic embeddings against a query vector by cosine similarity and keeps the best
 * matches. nearest ranks entries with cosine. askCandidates converts the leading hits into
 * AskIndexHit values and passes them, with the same limits, to AskRank.
 */
package ai.pellevio.threadpool.index

import ai.pellevio.threadpool.ask.AskIndexHit
import ai.pellevio.threadpool.ask.AskRank
import kotlin.math.sqrt

object TopicIndexNearest {
    fun cosine(a: DoubleArray, b: DoubleArray): Double {
        // Empty vectors and vectors of different lengths score 0, as does a zero vector. Otherwise
        // [1,0] against [1,1] gives 1/√2 ≈ 0.707.
        if (a.isEmpty() || a.size != b.size) return 0.0
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        val denom = sqrt(na) * sqrt(nb)
        return if (denom == 0.0) 0.0 else dot / denom
    }

    fun nearest(
        entries: List<TopicIndexEntry>,
        query: DoubleArray,
        k: Int = 8,
    ): List<TopicNearestHit> {
        if (query.isEmpty() || entries.isEmpty()) return emptyList()
        // Scores every entry, sorts highest first and then cuts to k; with fewer than k entries,
        // all of them are returned.
        return entries.map { entry ->
            TopicNearestHit(entry, cosine(query, entry.embedding))
        }.sortedByDescending { it.cosine }.take(k)
    }

    /** Takes the first retrieveK hits and lets AskRank rank them. */
    fun askCandidates(
        question: String,
        hits: List<TopicNearestHit>,
        retrieveK: Int = 8,
        sendIds: Int = 3,
    ): Pair<List<String>, Map<String, Double>> {
        val indexHits = hits.take(retrieveK).map { hit ->
            AskIndexHit(
                topicId = hit.entry.topicId,
                title = hit.entry.title,
                summary = hit.entry.summary,
                entityKeys = hit.entry.entityKeys,
                cosine = hit.cosine,
            )
        }
        return AskRank.askCandidates(
            question = question,
            hits = indexHits,
            retrieveK = retrieveK,
            sendIds = sendIds,
        )
    }
}
