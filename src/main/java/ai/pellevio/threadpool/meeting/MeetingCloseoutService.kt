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
        if (!MeetingCloseout.canCloseout(lines, speakerMap, skipSpeakerConfirm)) {
            error("Label all speakers or confirm close-out with anonymous names.")
        }
        val title = meetingTitle.trim().ifEmpty { "Meeting notes" }
        val namedTranscript = MeetingCloseout.formatNamedTranscript(lines, speakerMap)
        val prompt = MeetingCloseout.buildSummaryPrompt(title, namedTranscript)
        val summaryJson = provider.generateJSON(
            systemInstruction = "Summarize meeting transcripts for a work topic graph. Return valid JSON only.",
            userPrompt = prompt,
            optionalImage = null,
            maxTokens = 2048,
        )
        val payload = summaryJson.obj
        val summaryTitle = payload.optString("title").trim().ifEmpty { title }
        val summary = payload.optString("summary").trim().ifEmpty { namedTranscript.take(500) }
        val entityKeys = payload.optJSONArray("entityKeys")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    val key = arr.optString(i).takeIf { it.isNotBlank() } ?: continue
                    add(key)
                }
            }
        }.orEmpty()
        val draft = MeetingCloseout.buildThreadDraft(
            sessionId = sessionId,
            title = summaryTitle,
            summary = summary,
            lines = lines,
            speakerMap = speakerMap,
            entityKeys = entityKeys,
            attendees = attendees,
            whenText = lines.lastOrNull()?.whenText,
        )
        val vertex = ThreadPoolAPI.vertexSession(auth, session)
        val embeddings = VertexClient.embedMany(listOf(draft.summary), vertex)
        val embedding = embeddings.firstOrNull()?.toList().orEmpty()
        check(embedding.size == 768) { "Could not embed meeting summary" }
        val thread = PreparedThread(
            platform = "meeting",
            platformThreadId = draft.platformItemId,
            rawSessionId = sessionId,
            nodeId = null,
            threadType = "meeting",
            title = draft.title,
            summary = draft.summary,
            stance = "participated",
            participants = draft.participants,
            keyStatements = draft.statements,
            entityKeys = draft.entityKeys,
            lastActivityAt = draft.lastActivity,
            spaceKind = "meeting",
            projectName = title,
            proposedFolder = emptyList(),
            tags = emptyList(),
            embedding = embedding,
            turns = listOf(
                mapOf(
                    "url" to "",
                    "ts" to draft.lastActivity,
                    "preview" to draft.summary.take(200),
                ),
            ),
        )
        var topic = PreparedTopic(
            title = draft.title,
            summary = draft.summary,
            stance = "participated",
            entityKeys = draft.entityKeys,
            participants = draft.participants,
            tools = listOf(mapOf("platform" to "meeting", "label" to title)),
            threadPlatformIds = listOf(draft.platformItemId),
            proposedFolder = emptyList(),
            sourceUrls = emptyList(),
            embedding = embedding,
            openQuestion = false,
        )
        val topics = mutableListOf(topic)
        TopicAttachResolver.resolve(
            context = context,
            topics = topics,
            spaceId = spaceId,
            retrieveThreshold = retrieve,
        )
        topic = topics.first()
        val commit = ThreadPoolAPIIngest.topicCommit(
            auth = auth,
            session = session,
            threads = listOf(thread),
            topics = listOf(topic),
            retrieveThreshold = retrieve,
            sdk = sdk,
        )
        val db = TopicIndexDatabase(context)
        commit.rollups.zip(listOf(topic)).forEach { (hint, t) ->
            TopicIndexWriter.upsert(
                db = db,
                id = hint.id,
                title = t.title,
                summary = t.summary,
                embedding = t.embedding,
                entityNames = t.entityKeys,
                domainPaths = null,
                spaceId = spaceId,
            )
        }
        return commit.rollups.firstOrNull()?.id.orEmpty()
    }
}
