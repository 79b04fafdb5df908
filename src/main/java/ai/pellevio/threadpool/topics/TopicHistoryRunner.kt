/*
 * Runs topic history collection on Android by building a TopicHistoryEnvironment from the app's
 * stores and running TopicHistoryService.run on the IO dispatcher. run resolves space keys, widens
 * the connected integration ids and checks IMAP credentials. It creates two Ref holders for the
 * Vertex session and its expiry, which the environment carries. mintVertex reuses a session until
 * shortly before expiry. commitHistoryIngest clusters one item by platform, embeds topic
 * summaries, commits them, writes the local index and then hands the rollup hints to
 * rollupCommittedTopics, which finalizes, re-embeds and pushes each topic.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.imap.ImapPasswordStore
import ai.pellevio.threadpool.imap.ImapSettingsStore
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.ingest.TopicAttachResolver
import ai.pellevio.threadpool.ingest.TopicRollupHint
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.settings.AppSettings
import android.content.Context
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Android glue for [TopicHistoryService.run]. Wires the app's clients behind the service's
 * environment and requires unlocked space keys up front.
 */
object TopicHistoryRunner {
    suspend fun run(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        detail: TopicDetail,
        integrations: List<IntegrationRow>,
        onLog: (String) -> Unit,
    ): TopicHistoryService.RunResult {
        val topic = TopicHistoryService.topicCardFromDetail(detail)
        // Missing space keys end the run with an AuthException before any integration or network
        // work starts.
        val sdk = SpaceKeyStore.sdk(context, spaceId)
            ?: throw AuthException("Space keys required — unlock on a Mac first")
        // Only connected integrations count, and the set is mutable so the alias ids below can be
        // added.
        val connected = integrations.filter { it.connected }.map { it.id }.toMutableSet()
        // A Google connection also covers gmail; a gdocs connection also covers docs.
        if ("google" in connected) connected.add("gmail")
        if ("gdocs" in connected) connected.add("docs")
        val imapSettings = ImapSettingsStore.load(context)
        val imapPassword = ImapPasswordStore.load(context)
        // IMAP is usable only when the integration is connected and both stored settings and
        // password exist; a connected IMAP row without credentials still gives false.
        val imapAvailable = "imap" in connected && imapSettings != null && imapPassword != null

        // The holders let the environment replace the cached Vertex session between calls; the
        // session starts as null.
        val vertex = Ref.ObjectRef<VertexSession?>()
        // Expiry starts at the epoch, so nothing counts as fresh until a session is minted.
        val vertexExpires = Ref.ObjectRef<Instant>().apply { element = Instant.EPOCH }

        // Arguments are positional and must follow the environment constructor's parameter order.
        val env = TopicHistoryEnvironment(
            connected, imapAvailable, auth, spaceId, session, sdk, imapSettings, imapPassword,
            mutableMapOf(), context, onLog, vertex, vertexExpires,
        )
        // The service runs on the IO dispatcher, and its RunResult is returned unchanged.
        return withContext(Dispatchers.IO) { TopicHistoryService.run(topic, env) }
    }

    internal suspend fun validSession(auth: SupabaseAuthClient, session: AuthSession): AuthSession =
        auth.validSession(session)

    internal suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
    ): Pair<VertexSession, Instant> {
        // A cached session is reused only if it exists and the current time is still before its
        // stored expiry.
        if (current != null && Instant.now().isBefore(expires)) return current to expires
        // The space id is set on the client before the session is validated and the Vertex session
        // is requested.
        auth.setSpaceId(spaceId)
        val fresh = validSession(auth, session)
        val minted = ThreadPoolAPI.vertexSession(auth, fresh)
        // The expiry is cut 90 seconds short, with a 60-second floor: expiresIn 3600 gives 3510
        // seconds, and expiresIn 100 gives max(10, 60) = 60.
        val nextExpires = Instant.now().plusSeconds(max(minted.expiresIn - 90, 60).toLong())
        return minted to nextExpires
    }

    /** Clusters one history item, commits it to the topic and rolls up the committed topics. */
    internal suspend fun commitHistoryIngest(
        context: Context,
        topic: TopicHistoryService.TopicCard,
        platform: String,
        item: TopicHistoryService.HistoryItem,
        vertex: VertexSession,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        sdk: ByteArray,
        onLog: (String) -> Unit,
    ): Boolean {
        val messages = TopicHistoryService.messagesFromItem(item)
        // An item with no messages returns false before any Vertex call.
        if (messages.isEmpty()) return false

        // Both identities come from the session email; with no email, myEmail is empty and myName
        // is "me".
        val myEmail = session.email ?: ""
        val myName = session.email ?: "me"

        // Each platform strips its own id prefix. For Slack, only the first segment is kept, so
        // "slack:C1:x" becomes "C1". Any other platform returns false.
        val clustered = when (platform) {
            "gmail" -> VertexClient.clusterGooglePlace(
                "gmail", item.itemId, item.title, item.url ?: "",
                myEmail, myName, messages, emptyList(), vertex,
            )
            "github" -> VertexClient.clusterPullRequest(
                item.itemId.removePrefix("github:"), item.title, item.url ?: "", "",
                myName, messages, emptyList(), vertex,
            )
            "jira" -> VertexClient.clusterIssue(
                item.itemId.removePrefix("jira:"), item.title, item.url ?: "", "",
                myName, messages, emptyList(), vertex,
            )
            "slack" -> VertexClient.clusterChannel(
                item.itemId.removePrefix("slack:").split(":").firstOrNull() ?: "",
                null, "", myName, "", messages, emptyList(), vertex,
            )
            // IMAP has no custom clusterer; it uses the same Google-with-place path as gmail.
            "imap" -> VertexClient.clusterGooglePlace(
                "imap", item.itemId, item.title,
                item.url ?: "", myEmail, myName, messages, emptyList(), vertex,
            )
            else -> return false
        }
        // These are mutable copies so that embeddings can be written back by index.
        val threads = clustered.threads.toMutableList()
        val topics = clustered.topics.toMutableList()
        // Nothing is committed unless clustering yields at least one thread and one topic.
        if (threads.isEmpty() || topics.isEmpty()) return false

        // Embed topic summaries; only 768-dimension vectors are attached.
        val vectors = runCatching {
            // If embedding fails, the list is empty and topics go forward without embeddings.
            VertexClient.embedMany(topics.map { it.summary }, vertex)
        }.getOrElse { emptyList() }
        for (index in topics.indices) {
            // Entries past the returned vectors, or with a dimension other than EMBED_DIM, are
            // left unembedded.
            if (index >= vectors.size || vectors[index].size != VertexClient.EMBED_DIM) continue
            val embedding = vectors[index].toList()
            topics[index] = topics[index].copy(embedding = embedding)
            // The thread at the same position gets the same vector, so threads and topics are
            // paired by index.
            if (index < threads.size) threads[index] = threads[index].copy(embedding = embedding)
        }

        // Resolve attach targets with a fresh session.
        auth.setSpaceId(spaceId)
        // This validated session is used both for the commit and for every rollup push.
        val fresh = validSession(auth, session)
        val threshold = AppSettings.load(context).clusteringThreshold
        // Attach resolution runs before the commit and uses the same threshold that is later
        // passed to topicCommit.
        TopicAttachResolver.resolve(context, topics, spaceId, threshold)

        val committed = ThreadPoolAPIIngest.topicCommit(
            auth, fresh, threads, topics, threshold, topic.id, sdk,
        )

        val db = TopicIndexDatabase(context)
        // zip pairs planned topics with the returned hints by position and stops at the shorter
        // list; the hint id becomes the local topic id.
        topics.zip(committed.rollups).forEach { (planTopic, hint) ->
            TopicIndexWriter.upsert(
                db = db,
                topicId = hint.id,
                title = planTopic.title,
                summary = planTopic.summary,
                embedding = planTopic.embedding,
                entityKeys = planTopic.entityKeys,
                summaryHash = null,
                spaceId = spaceId,
            )
        }
        // Rollups run after the local upsert and may overwrite those rows with finalized text.
        rollupCommittedTopics(committed.rollups, auth, fresh, vertex, spaceId, sdk, db, onLog)
        return true
    }

    /**
     * Finalizes and re-embeds each committed topic, pushes the rollup and updates the local
     * index. A topic whose rollup fails is skipped.
     */
    private suspend fun rollupCommittedTopics(
        hints: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        onLog: (String) -> Unit,
    ) {
        for (hint in hints) {
            val members = hint.memberSummaries.toMutableList()
            // If the hint has no member summaries, the incoming summary stands in as the only
            // member.
            if (members.isEmpty() && hint.incomingSummary.isNotEmpty()) members.add(hint.incomingSummary)
            val seen = LinkedHashSet<String>()
            // Duplicates are dropped in first-seen order, so [a, b, a] becomes [a, b].
            val unique =
                members.filter { seen.add(it) }
            // The title falls back from the incoming title to the prior title, then to "Topic".
            val incomingTitle = hint.incomingTitle.ifEmpty {
                hint.priorTitle.ifEmpty { "Topic" }
            }
            var title = incomingTitle
            // Summaries are joined with blank lines; if none exist, the title is used as the
            // summary.
            var summary = unique.joinToString("\n\n").ifEmpty { incomingTitle }

            // A Vertex finalize call happens only for a matched topic or when more than one
            // distinct summary exists.
            val shouldFinalize = hint.matched || unique.size > 1
            if (shouldFinalize) {
                onLog("Rolling up $incomingTitle…")
                // A failed finalize gives null, and the defaults built above are kept.
                val finalized = runCatching {
                    VertexClient.finalizeTopic(
                        hint.priorTitle, hint.incomingTitle, unique, vertex,
                    )
                }.getOrNull()
                if (finalized != null) {
                    // An empty finalized field falls back to the default instead of replacing it.
                    title = finalized.title.ifEmpty { incomingTitle }
                    summary = finalized.summary.ifEmpty { summary }
                }
            }
            // Without a vector of the right size, the loop continues and this topic gets neither a
            // push nor a local update.
            val vector = runCatching { VertexClient.embedMany(listOf(summary), vertex) }
                .getOrNull()?.firstOrNull()?.takeIf { it.size == VertexClient.EMBED_DIM }
                ?: continue
            // The push and the local upsert share one runCatching, so a push failure also skips
            // the upsert, and any error is dropped silently.
            runCatching {
                ThreadPoolAPIIngest.topicRollup(
                    auth, session, hint.id, title, summary, vector.toList(), sdk,
                )
                // Entity keys come from the hint's merged data, not from the planned topic.
                TopicIndexWriter.upsert(
                    db = db,
                    topicId = hint.id,
                    title = title,
                    summary = summary,
                    embedding = vector.toList(),
                    entityKeys = hint.merged.entityKeys,
                    summaryHash = null,
                    spaceId = spaceId,
                )
            }
        }
    }
}
