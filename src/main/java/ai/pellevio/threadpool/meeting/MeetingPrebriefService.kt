/*
 * Turns a free-text meeting description into a plain-text pre-brief built from the space's locally
 * indexed topics. generate checks the input, embeds it through Vertex, and ranks index entries by
 * cosine similarity. It then loads catalog detail for the best few matches and passes the
 * resulting Hit list to formatBrief. No state is kept between calls.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexNearest
import ai.pellevio.threadpool.topics.TopicCatalogService

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds a meeting pre-brief from the local topic index. */
object MeetingPrebriefService {

    /**
     * Minimum cosine similarity for a topic to appear in the brief: a match at 0.73 is dropped,
     * one at 0.74 is kept.
     */
    const val ATTACH_RETRIEVE: Double = 0.74

    /** Formats already-resolved hits as a plain-text brief. */
    fun formatBrief(context: String, hits: List<Hit>): String {
        val lines = mutableListOf<String>()
        lines.add("Pre-brief — $context")
        lines.add("")
        lines.add("From your ingested topics (local index, no live Slack/Gmail/Jira calls):")
        lines.add("")
        // Numbering starts at one, so the first hit prints as "1. <title>". Keys and people are
        // each capped at six and omitted when empty.
        hits.forEachIndexed { index, hit ->
            lines.add("${index + 1}. ${hit.title}")
            if (hit.entityKeys.isNotEmpty()) {
                lines.add("Keys: " + hit.entityKeys.take(6).joinToString(", "))
            }
            if (hit.people.isNotEmpty()) {
                lines.add("People: " + hit.people.take(6).joinToString(", "))
            }
            lines.add(hit.summary)
            lines.add("")
        }
        lines.add("Edit the context above and refresh if the roster looks wrong.")
        return lines.joinToString("\n")
    }

    suspend fun generate(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        meetingContext: String,
    ): String {
        // The trimmed text is used both for the embedding and as the brief's heading.
        val trimmed = meetingContext.trim()
        if (trimmed.isEmpty()) {
            throw AuthException("Describe the meeting — title, people, or ticket keys")
        }
        val db = TopicIndexDatabase(context)
        // An empty index yields a message rather than an exception, and no embedding call is made.
        if (db.count(spaceId) == 0) {
            return "No indexed topics yet. Sync from another device or connect integrations, then try again."
        }
        val entries = db.fetchAllUnbounded(spaceId)
        val vertex = ThreadPoolAPI.vertexSession(auth, session)
        // The text is sent as a one-element batch, and firstOrNull gives null when no vector comes
        // back.
        val embedding = withContext(Dispatchers.IO) { VertexClient.embedMany(listOf(trimmed), vertex) }.firstOrNull()
        // The index stores 768-dimensional embeddings.
        if (embedding == null || embedding.size != VertexClient.EMBED_DIM) {
            throw AuthException("Could not embed meeting context")
        }
        // Up to eight neighbours are fetched before the threshold filter, so fewer than eight may
        // survive.
        val nearest = TopicIndexNearest.nearest(entries, embedding, 8)
            .filter { it.cosine >= ATTACH_RETRIEVE }
        if (nearest.isEmpty()) {
            return "Nothing in your ingested topics matches that meeting context yet."
        }
        // At most five survivors are used, and each triggers its own loadDetail call in turn. A
        // blank detail title or summary falls back to the index entry's value.
        val hits = nearest.take(5).map { hit ->
            val detail = TopicCatalogService.loadDetail(context, auth, session, spaceId, hit.entry.topicId)
            Hit(
                topicId = hit.entry.topicId,
                title = detail.title.ifBlank { hit.entry.title },
                summary = detail.summary.ifBlank { hit.entry.summary }.plainPreview(),
                cosine = hit.cosine,
                people = detail.statements.map { it.who }.filter { it.isNotBlank() }.distinct().sorted(),
                entityKeys = hit.entry.entityKeys,
            )
        }
        return formatBrief(trimmed, hits)
    }

    /**
     * Collapses newlines so each summary stays on one line of the brief.
     */
    private fun String.plainPreview(): String = replace("\n", " ").trim()

    data class Hit(
        val topicId: String,
        val title: String,
        val summary: String,
        val cosine: Double,
        val people: List<String>,
        val entityKeys: List<String>,
    )
}
