/*
 * Turns a finished meeting transcript into one stored thread and one topic, and returns the topic
 * id the commit reports. It first checks speaker labelling, then asks the AI provider for a JSON
 * summary, then builds a thread draft and embeds its summary through Vertex. TopicAttachResolver
 * may adjust the topic before the ingest API commits the thread and topic together. Any rollup ids
 * that come back are written into the local topic index. The steps must run in this order because
 * each one feeds the next.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.api.PreparedThread
import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.ingest.TopicAttachResolver

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MeetingCloseoutService {
    suspend fun closeOut(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        sdk: ByteArray,
        sessionId: String,
        meetingTitle: String,
        lines: List<MeetingCloseout.Line>,
        speakerMap: Map<String, String>,
        attendees: List<String> = emptyList(),
        skipSpeakerConfirm: Boolean = false,
        provider: AiProvider,
        retrieve: Double = 0.74,
    ): String {
        // A failed check throws IllegalStateException with this message, so nothing is summarized
        // or sent.
        if (!MeetingCloseout.canCloseout(lines, speakerMap, skipSpeakerConfirm)) {
            error("Label all speakers or confirm close-out with anonymous names.")
        }
        // The trimmed local title is also used as the place label on both the thread and the
        // topic, even when the model returns its own title.
        val title = meetingTitle.trim().ifEmpty { "Meeting notes" }
        val namedTranscript = MeetingCloseout.formatNamedTranscript(lines, speakerMap)
        val prompt = MeetingCloseout.buildSummaryPrompt(title, namedTranscript)
        val summaryJson = provider.generateJSON(
            system = "Summarize meeting transcripts for a work topic graph. Return valid JSON only.",
            user = prompt,
            schemaHint = null,
            maxOutputTokens = 2048,
        )
        // Each field falls back when it is missing or blank: the title falls back to the local
        // title, and the summary falls back to the first 500 characters of the named transcript.
        val payload = summaryJson.obj
        val summaryTitle = payload.optString("title").trim().ifEmpty { title }
        val summary = payload.optString("summary").trim().ifEmpty { namedTranscript.take(500) }
        val entityKeys = payload.optJSONArray("entityKeys")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    // Blank or missing entries are skipped, and `continue` moves on to the next
                    // index. When the array itself is absent, orEmpty gives an empty key list.
                    val key = arr.optString(i).takeIf { it.isNotBlank() } ?: continue
                    add(key)
                }
            }
        }.orEmpty()
        // lastActivity is the whenText of the last line, or null when `lines` is empty.
        val draft = MeetingCloseout.buildThreadDraft(
            sessionId = sessionId,
            title = summaryTitle,
            summary = summary,
            lines = lines,
            map = speakerMap,
            entityKeys = entityKeys,
            attendees = attendees,
            lastActivity = lines.lastOrNull()?.whenText,
        )
        val vertex = ThreadPoolAPI.vertexSession(auth, session)
        // The network embedding runs on the IO dispatcher. Only one text is sent, so only the
        // first result is used.
        val embeddings = withContext(Dispatchers.IO) { VertexClient.embedMany(listOf(draft.summary), vertex) }
        val embedding = embeddings.firstOrNull()?.toList().orEmpty()
        // Throws IllegalStateException when no vector came back or its length differs from
        // EMBED_DIM. This happens before anything is committed.
        check(embedding.size == VertexClient.EMBED_DIM) { "Could not embed meeting summary" }
        val thread = PreparedThread(
            platform = "meeting",
            platformItemId = draft.platformItemId,
            channel = sessionId,
            permalink = null,
            kind = "meeting",
            title = draft.title,
            summary = draft.summary,
            attention = "participated",
            participants = draft.participants,
            statements = draft.statements,
            entityKeys = draft.entityKeys,
            lastActivity = draft.lastActivity,
            place = "meeting",
            placeLabel = title,
            blockedBy = emptyList(),
            blocking = emptyList(),
            embedding = embedding,
            links = listOf(
                mapOf(
                    "url" to "",
                    "ts" to draft.lastActivity,
                    "preview" to draft.summary.take(200),
                ),
            ),
        )
        // Declared as var so it can be reassigned from the list after the resolver runs.
        var topic = PreparedTopic(
            title = draft.title,
            summary = draft.summary,
            attention = "participated",
            entityKeys = draft.entityKeys,
            participants = draft.participants,
            places = listOf(mapOf("platform" to "meeting", "place_label" to title)),
            threadItemIds = listOf(draft.platformItemId),
            blockedBy = emptyList(),
            blocking = emptyList(),
            embedding = embedding,
        )
        // The resolver receives a mutable one-element list. The topic is then read back from index
        // 0, so that entry is what gets committed and indexed.
        val topics = mutableListOf(topic)
        TopicAttachResolver.resolve(
            context = context,
            topics = topics,
            spaceId = spaceId,
            retrieve = retrieve,
        )
        topic = topics.first()
        val commit = ThreadPoolAPIIngest.topicCommit(
            auth = auth,
            session = session,
            threads = listOf(thread),
            topics = listOf(topic),
            retrieve = retrieve,
            sdk = sdk,
        )
        val db = TopicIndexDatabase(context)
        // zip stops at the shorter list, so this makes at most one upsert, and none when the
        // commit returns no rollups. The upsert uses the rollup id together with the resolved
        // topic's fields.
        commit.rollups.zip(listOf(topic)).forEach { (hint, t) ->
            TopicIndexWriter.upsert(
                db = db,
                topicId = hint.id,
                title = t.title,
                summary = t.summary,
                embedding = t.embedding,
                entityKeys = t.entityKeys,
                summaryHash = null,
                spaceId = spaceId,
            )
        }
        // Returns an empty string when the commit produced no rollup.
        return commit.rollups.firstOrNull()?.id.orEmpty()
    }
}
