/*
 * Pulls messages from the Slack channels picked for a space, clusters them into topics through
 * Vertex, commits them to the server and keeps a local topic index in step. sync moves the work to
 * the IO dispatcher and hands it to syncBody, which claims the run with slackDiscover and then
 * walks each channel page by page. For each page with messages it reuses or mints a Vertex session
 * via mintVertex, clusters and embeds, then calls commitTopicsWithLocalAttach followed by
 * rollupCommittedTopics. One TopicIndexDatabase is shared by every page of a run, so a later slice
 * can attach to topics written earlier in the same sync. Failures become the returned status
 * string rather than escaping to the caller.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.PreparedThread
import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.slack.SlackAPIClient

import android.content.Context

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; everything a run needs lives in the locals of syncBody.
 */
object SlackIngestService {

    /**
     * updateMessage is invoked from the IO dispatcher's threads, because the whole body runs
     * inside withContext.
     */
    suspend fun sync(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean = false,
        updateMessage: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        syncBody(context, auth, session, spaceId, resync, updateMessage)
    }

    /**
     * Slack sync body: claim the run, register the picked channels, pull each channel page by page
     * since its cursor, cluster, commit and roll the topics up, ack the cursor.
     */
    internal suspend fun syncBody(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean,
        updateMessage: (String) -> Unit,
    ): String {
        // Both early returns happen before any server call, so there is no claimed run to release.
        if (!DeviceCapabilities.load(context).backgroundIngestEnabled) {
            return "Background sync is off — enable in Settings"
        }
        val sdk = SpaceKeyStore.sdk(context, spaceId)
            ?: return "E2EE SDK unavailable — unlock another device or use recovery"
        // sa goes to every ingest and API call below; the unscoped auth is used only to refresh
        // the session before each commit.
        val sa = auth.copy(spaceId)
        updateMessage(if (resync) "Resetting Slack channels…" else "Finding Slack channels…")
        // Resync, discovery, credential load and channel registration run with the original
        // session; only the page loop swaps in refreshed sessions.
        var currentSession = session
        try {
            if (resync) {
                val wiped = ThreadPoolAPIIngest.slackResync(sa, session)
                updateMessage("Cleared ${wiped.threads} Slack threads. Finding channels…")
            }
            val disc = ThreadPoolAPIIngest.slackDiscover(sa, session)
            // Returns without calling slackDone, leaving the other device's claim in place.
            if (disc.first == "already_running") return "Sync already running on another device"
            val cred = OAuthCredentialStore.load(sa, session, "slack", sdk)
            val picks = SlackChannelPick.parseMeta(cred.metadata["slack_channels"])
            if (picks.isEmpty()) {
                // Releases the claim taken by slackDiscover, since no channel will be pulled.
                ThreadPoolAPIIngest.slackDone(sa, session)
                return "Pick Slack channels in Settings before syncing"
            }
            val channels = ThreadPoolAPIIngest.slackRegisterChannels(sa, session, picks.map { it.id to it.name })
            // vertexExpires starts at EPOCH, so the first page with messages always mints a
            // session; that session is then shared across channels until it expires.
            var vertex: VertexSession? = null
            var vertexExpires: Instant = Instant.EPOCH
            var totalTopics = 0
            // Counts pages that had messages even when clustering or commit failed on them, which
            // the final status messages rely on.
            var pagesWithMessages = 0
            var hadError = false
            val db = TopicIndexDatabase(context)
            for ((i, channel) in channels.withIndex()) {
                val label = "#${channel.name ?: channel.id}"
                updateMessage("$label (${i + 1}/${channels.size})…")
                // A null cursor starts the channel at its first page; lastTs starts from the value
                // the server stored for the channel.
                var cursor: String? = null
                var lastTs = channel.lastTs
                // After a failed page the backfill is not done: the next sync pulls from the channel's oldest again.
                var pageFailed = false
                do {
                    // pullChannelPage uses the channel and cursor to pick the page.
                    val page = SlackAPIClient.pullChannelPage(cred.accessToken, channel, cursor)
                    // A bad status ends only this channel, with no ack for that page; the
                    // remaining channels are still pulled.
                    if (page.status != "ok") {
                        updateMessage("$label: ${page.status}")
                        hadError = true
                        break
                    }
                    // Fetched again for every page, so topics committed from the previous page are
                    // visible to clustering.
                    val active = ThreadPoolAPIIngest.slackActiveTopics(sa, currentSession, channel.id, sdk)
                    val pulled = page.copy(activeTopics = active)
                    cursor = pulled.nextCursor
                    // Later pages reach back in time: the cursor only moves forward.
                    lastTs = listOf(lastTs, pulled.lastTs).maxByOrNull { it.toDoubleOrNull() ?: 0.0 } ?: lastTs
                    if (pulled.messages.isEmpty()) {
                        // Inside do-while, continue jumps to the while check, so the next page is
                        // still pulled when hasMore and a cursor remain.
                        ThreadPoolAPIIngest.slackAck(sa, currentSession, channel.id, lastTs, pulled.backfillDone && !pageFailed)
                        continue
                    }
                    pagesWithMessages++
                    try {
                        val minted = mintVertex(vertex, vertexExpires, sa, currentSession)
                        vertex = minted.first
                        vertexExpires = minted.second
                        val gem = VertexClient.clusterChannel(
                            pulled.channel, pulled.channelName, pulled.selfSlackId, pulled.selfSlackName,
                            pulled.teamUrl, pulled.messages, pulled.activeTopics, minted.first,
                        )
                        var threads = gem.threads
                        var topics = gem.topics.toMutableList()
                        // No commit and no ack happen for this page; pageFailed stops any later
                        // ack in this channel from reporting backfill done.
                        if (topics.isEmpty()) {
                            updateMessage("$label: Gemini returned no topics")
                            hadError = true
                            pageFailed = true
                            continue
                        }
                        updateMessage("Embedding ${topics.size} topic summaries…")
                        // A failed embedding call yields an empty list, which fails the size
                        // check, so every topic goes on without an embedding.
                        val vectors = runCatching {
                            VertexClient.embedMany(topics.map { it.summary }, minted.first)
                        }.getOrDefault(emptyList())
                        // Vectors, topics and threads are matched by position: with 3 topics and 2
                        // threads, topic 2 gets its vector but no thread changes.
                        if (vectors.size == topics.size) {
                            val nextThreads = threads.toMutableList()
                            // Only vectors of the expected dimension are attached
                            topics = topics.mapIndexed { index, topic ->
                                val embedding = vectors[index].takeIf { it.size == VertexClient.EMBED_DIM }?.toList()
                                    ?: return@mapIndexed topic
                                if (index in nextThreads.indices) {
                                    nextThreads[index] = nextThreads[index].copy(embedding = embedding)
                                }
                                topic.copy(embedding = embedding)
                            }.toMutableList()
                            threads = nextThreads
                        }
                        // The refreshed session is used for the commit, the rollup and the ack,
                        // and for the next page's active-topics call.
                        currentSession = auth.validSession(currentSession)
                        val committed = commitTopicsWithLocalAttach(
                            context, sa, currentSession, threads, topics, spaceId, sdk, db,
                        )
                        rollupCommittedTopics(
                            committed.rollups, sa, currentSession, minted.first, spaceId, sdk, db, updateMessage,
                        )
                        // Counts every topic sent to commit, including ones whose rollup write
                        // failed quietly.
                        totalTopics += topics.size
                        ThreadPoolAPIIngest.slackAck(sa, currentSession, channel.id, lastTs, pulled.backfillDone && !pageFailed)
                        updateMessage("$label: wrote ${topics.size} topics")
                    } catch (e: Exception) {
                        hadError = true
                        pageFailed = true
                        updateMessage("$label: ${e.message ?: e.toString()}")
                    }
                } while (pulled.hasMore && cursor != null)
            }
            // Releases the claim once every channel has been walked.
            ThreadPoolAPIIngest.slackDone(sa, currentSession)
            if (totalTopics == 0 && pagesWithMessages == 0) {
                return "Slack sync finished — ${channels.size} channels, nothing new"
            }
            // For example, 0 topics across 3 pages with messages and an error gives the
            // Gemini-errors message for 3 pages.
            if (totalTopics == 0) {
                return if (hadError) {
                    "Slack sync finished — Gemini errors on $pagesWithMessages pages"
                } else {
                    "Slack sync finished — Gemini wrote no topics ($pagesWithMessages pages with new messages)"
                }
            }
            return "Slack sync finished — ${channels.size} channels, wrote $totalTopics topics"
        } catch (e: Exception) {
            // Catches failures outside the per-page try (resync, discovery, credentials,
            // registration, page pulls, active topics) and releases the claim before returning the
            // message.
            ThreadPoolAPIIngest.slackDone(sa, currentSession)
            return e.message ?: e.toString()
        }
    }

    /**
     * Reuses [current] while it has not reached [expires]; otherwise mints a
     * new Vertex session that is treated as expiring 90 seconds early, but
     * never sooner than 60 seconds from now.
     */
    internal suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<VertexSession, Instant> {
        // isBefore is strict, so a session is remined at the exact expiry instant.
        if (current != null && Instant.now().isBefore(expires)) {
            return current to expires
        }
        val minted = ThreadPoolAPI.vertexSession(auth, session)
        // For example, expiresIn 3600 gives 3510 seconds; expiresIn 120 gives 30, which is raised
        // to 60.
        val nextExpires = Instant.now().plusSeconds(maxOf(minted.expiresIn - 90, 60).toLong())
        return minted to nextExpires
    }

    /**
     * Resolves topic attachments against the local index, commits the
     * threads and topics, then upserts each committed topic into [db].
     */
    internal suspend fun commitTopicsWithLocalAttach(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        threads: List<PreparedThread>,
        topics: MutableList<PreparedTopic>,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
    ): TopicCommitResult {
        // Settings are loaded twice, so attach resolution and commit each read the clustering
        // threshold at the time they run.
        TopicAttachResolver.resolve(context, topics, spaceId,
            AppSettings.load(context).clusteringThreshold)
        val out = ThreadPoolAPIIngest.topicCommit(auth, session, threads, topics,
            AppSettings.load(context).clusteringThreshold, sdk = sdk)
        // zip pairs topics and rollup hints by position and drops any extras: with 4 topics and 3
        // hints, the fourth topic is not written to the local index.
        for ((topic, hint) in topics.zip(out.rollups)) {
            TopicIndexWriter.upsert(db, hint.id, topic.title, topic.summary,
                topic.embedding, topic.entityKeys, null, spaceId)
        }
        return out
    }

    /**
     * For each committed rollup hint: optionally merge it into its gray-zone
     * neighbour, finalize title and summary, embed the summary and write the
     * rollup. Failures of a single hint are swallowed so the rest still run.
     */
    internal suspend fun rollupCommittedTopics(
        hints: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        updateMessage: (String) -> Unit,
    ) {
        // Insertion order is kept, but only membership is read.
        val skipHintIds = LinkedHashSet<String>() // hints consumed by a merge: the source and the one kept
        for (hint in hints) {
            if (hint.id in skipHintIds) continue
            var targetId = hint.id
            var title = hint.priorTitle
            var summaries: MutableList<String> = hint.memberSummaries.toMutableList()
            // A hint with no stored member summaries falls back to the incoming summary alone.
            if (summaries.isEmpty() && hint.incomingSummary.isNotEmpty()) {
                summaries = mutableListOf(hint.incomingSummary)
            }

            // When extraction produced no attach for this slice, give the
            // gray-zone neighbour one sameTopic check and merge into it on a match.
            val nearest = if (hint.matched) null else hint.grayNeighbor
            // Only unmatched hints are checked, and never against themselves; at most one
            // sameTopic call is made per hint.
            if (nearest != null && nearest.id != hint.id) {
                try {
                    val same = VertexClient.sameTopic(
                        hint.incomingTitle, hint.incomingSummary,
                        nearest.title,
                        if (nearest.summary.isNotEmpty()) nearest.summary else hint.priorSummary,
                        vertex,
                    )
                    if (same) {
                        // After the merge, the title and summaries come from the kept topic, so
                        // the rollup covers all of its members.
                        val merged = ThreadPoolAPIIngest.topicMerge(auth, session, nearest.id, hint.id)
                        skipHintIds += hint.id
                        skipHintIds += merged.keepId // rolled up here with all members; a later hint of it is stale
                        targetId = merged.keepId
                        title = merged.priorTitle
                        summaries = merged.memberSummaries.toMutableList()
                    }
                } catch (e: Exception) {
                    // keep the slice unmerged
                }
            }

            // Duplicates are dropped before counting: for an unmatched, unmerged hint with
            // summaries ["a", "a"], the size is 1 and finalizeTopic is not called.
            val distinctSummaries = summaries.distinct().toMutableList()
            val needsMerge = hint.matched || targetId != hint.id ||
                distinctSummaries.size > 1

            // Falls back from the incoming title to the prior title and then to "Topic", so it is
            // never empty.
            val finalizeTitle = hint.incomingTitle.ifEmpty {
                title.ifEmpty { "Topic" }
            }
            val mergedText = distinctSummaries.map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n\n")
            var rollupTitle = finalizeTitle
            // A hint whose summaries are all blank uses the title as its summary text.
            var summaryText = mergedText.ifEmpty { finalizeTitle }

            if (needsMerge) {
                updateMessage("Rolling up ${hint.incomingTitle.ifEmpty { "topic" }}…")
                try {
                    val finalized = VertexClient.finalizeTopic(
                        title, hint.incomingTitle, distinctSummaries, vertex)
                    // Each empty field from finalizeTopic falls back to the accumulated value, and
                    // the summary finally falls back to the title.
                    rollupTitle = finalized.title.ifEmpty { finalizeTitle }
                    summaryText = finalized.summary.ifEmpty { mergedText }
                    if (summaryText.isEmpty()) summaryText = rollupTitle
                } catch (e: Exception) {
                    // fall back to the accumulated title and summaries
                }
            } else if (rollupTitle.isEmpty()) {
                continue
            }

            // Catches Throwable, so any embedding failure leaves vector null and the rollup is
            // still written.
            val vector = try {
                VertexClient.embedMany(listOf(summaryText), vertex).firstOrNull()
            } catch (e: Throwable) {
                null
            }
            try {
                // The rollup is written with an empty vector list when embedding failed.
                ThreadPoolAPIIngest.topicRollup(
                    auth, session, targetId, rollupTitle, summaryText,
                    vector?.toList() ?: emptyList(), sdk)
                // Keep the local attach index fresh for the next slice in
                // this same sync.
                if (vector != null && vector.size == VertexClient.EMBED_DIM) {
                    // Stores under targetId, so a merged slice updates the kept topic's local
                    // entry, using the entity keys from hint.merged.
                    TopicIndexWriter.upsert(db,
                        targetId, rollupTitle, summaryText, vector.toList(),
                        hint.merged.entityKeys, null, spaceId)
                }
            } catch (e: Exception) {
                // skip this hint's rollup write
            }
        }
    }
}
