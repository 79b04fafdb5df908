/*
 * Turns one live meeting utterance into at most one card. indexHits embeds the trimmed text
 * through a Vertex session and looks up the nearest topic index entries. It returns no hits for
 * blank text, an empty index, or a missing or wrong-size vector. processUtterance uses those hits
 * to decide between a plain append and a judged append on the capture service, which holds all
 * meeting state. When a judged card comes back, it can also publish that card.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexEntry
import ai.pellevio.threadpool.index.TopicIndexNearest

/**
 * Stateless pipeline for live meeting HUD: one judge call per utterance via
 * [MeetingCaptureService.appendUtteranceWithJudge].
 */
object MeetingLiveCaptureService {

    suspend fun indexHits(
        api: ThreadPoolAPI,
        auth: SupabaseAuthClient,
        session: AuthSession,
        utterance: String,
        indexEntries: List<TopicIndexEntry>,
    ): List<MeetingIndexHit> {
        val trimmed = utterance.trim()
        if (trimmed.isEmpty() || indexEntries.isEmpty()) return emptyList()
        val vertex = api.vertexSession(auth, session)
        // The batch call gets a one-element list, so only the first vector matters.
        val batch = VertexClient.embedMany(listOf(trimmed), vertex)
        val vec = batch.firstOrNull() ?: return emptyList()
        // Only 768-dimensional embeddings match the topic index.
        if (vec.size != VertexClient.EMBED_DIM) return emptyList()
        val hits = TopicIndexNearest.nearest(indexEntries, vec, MeetingIndexHits.RETRIEVE_K)
        return MeetingIndexHits.fromNearest(hits)
    }

    /**
     * Full HUD path: embed + vec → judge (when index hits exist) → append → optional publish.
     * Returns the card when one was appended.
     */
    suspend fun processUtterance(
        api: ThreadPoolAPI,
        auth: SupabaseAuthClient,
        session: AuthSession,
        utterance: String,
        capture: MeetingCaptureService,
        indexEntries: List<TopicIndexEntry>,
        provider: AiProvider,
        speakerKey: String = "me",
        publishSessionId: String? = null,
    ): MeetingCard? {
        val trimmed = utterance.trim()
        if (trimmed.isEmpty() || !capture.isListening) return null
        val hits = indexHits(api, auth, session, trimmed, indexEntries)
        // Without hits the utterance is still recorded, but the judge is skipped and no card is
        // returned.
        if (hits.isEmpty()) {
            capture.appendUtterance(trimmed, speakerKey)
            return null
        }
        val card = capture.appendUtteranceWithJudge(trimmed, speakerKey, hits, provider)
        // A null or whitespace-only id becomes "" and skips publishing, while " abc " publishes to
        // "abc".
        val sid = publishSessionId?.trim().orEmpty()
        if (card != null && sid.isNotEmpty()) {
            api.publishMeetingSession(auth, session, sid, listOf(card))
        }
        return card
    }
}
