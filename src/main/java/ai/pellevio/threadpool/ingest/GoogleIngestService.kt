/*
 * Syncs one Google surface at a time into the topic store. syncSurface gets its surface-specific
 * network steps as callbacks. For each registered place it pulls new messages and, for mail,
 * passes them through the sender gate and a Vertex classifier. It then clusters the messages into
 * threads and topics, embeds the topic summaries, commits them and rolls the committed topics up.
 * Vectors are also written to the local TopicIndexDatabase. One Vertex session is minted lazily
 * and shared across places until its computed expiry, and the auth session is refreshed before
 * each commit and reused by later acks and done.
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
import ai.pellevio.threadpool.google.EmailKind
import ai.pellevio.threadpool.google.EmailSenderSkipStore
import ai.pellevio.threadpool.google.EmailTrack
import ai.pellevio.threadpool.google.GoogleAPIClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.settings.AppSettings

import android.content.Context

import java.time.Instant

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GoogleIngestService {

    /** Runs the Google sync (each enabled surface in turn) on the IO dispatcher. */
    suspend fun syncGoogleAccount(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        resync: Boolean = false,
        updateMessage: (String) -> Unit,
    ): String = withContext(
        Dispatchers.IO,
        GoogleIngestServiceSyncGoogleAccountClosure(context, spaceId, auth, session, updateMessage, resync),
    )

    /**
     * One Google surface (Gmail, Chat or Docs) through its ingest function: claim the run, register the
     * account's places, pull each place since its cursor, cluster, commit and roll the topics up, ack.
     * Mail threads pass the sender-skip gate first. Returns a one-line status, empty when [enabled] is off.
     */
    suspend fun syncSurface(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        sdk: ByteArray,
        cred: GoogleAPIClient.Credential,
        platform: String,
        function: String,
        label: String,
        resync: Boolean,
        updateMessage: (String) -> Unit,
        discover: suspend () -> ThreadPoolAPIIngest.GoogleDiscoverResult?,
        resyncCall: suspend () -> ThreadPoolAPIIngest.ResyncResult?,
        listPlaces: suspend () -> List<Pair<String, String>>,
        pull: suspend (String, String) -> GithubPullPage?,
        ack: suspend (AuthSession, String, String, Boolean) -> Unit,
        done: suspend (AuthSession) -> Unit,
        enabled: Boolean,
    ): String {
        // A disabled surface makes no calls at all, not even done, and yields an empty status.
        if (!enabled) return ""
        // Starts as the given session; each validSession result before a commit replaces it, so
        // every later ack, rollup and done uses the refreshed one.
        var currentSession = session
        try {
            if (resync) {
                // The cleared-count message appears only when resyncCall returns a result; a null
                // result moves on to discover silently.
                resyncCall()?.let { updateMessage("Cleared ${it.threads} $label threads. Finding…") }
            }
            // Both this early return and the already-running one below happen before done is
            // called.
            val disc = discover() ?: return "$label: discover failed"
            if (disc.status == "already_running") return "$label sync already running on another device"
            updateMessage("Listing $label…")
            // The listed pairs come back as places carrying id, optional name, and oldest and
            // lastTs cursors, which drive pull and ack below.
            val places = ThreadPoolAPIIngest.registerIngestPlaces(auth, session, function, listPlaces())
            var vertex: VertexSession? = null
            var vertexExpires: Instant = Instant.EPOCH
            var topicsWritten = 0
            var pagesWithMessages = 0
            var geminiErrors = 0
            val db = TopicIndexDatabase(context)
            for ((i, place) in places.withIndex()) {
                val placeLabel = place.name ?: place.id
                updateMessage("$placeLabel (${i + 1}/${places.size})…")
                // Pulls from the place's oldest cursor; a null page is acked with the stored
                // lastTs, so the place's cursor is left unchanged.
                val page = pull(place.id, place.oldest)
                if (page == null) {
                    ack(currentSession, place.id, place.lastTs, true)
                    continue
                }
                // Active topics are fetched per place and put on the page so the clustering call
                // can see existing topics for this place.
                val active = ThreadPoolAPIIngest.activeTopicsForIngest(auth, currentSession, function, place.id, sdk)
                val pulled = page.copy(activeTopics = active)
                // A pulled lastTs of "0" means the page carried no newer cursor; for example, with
                // place.lastTs "42" the ack keeps "42".
                val lastTs = if (pulled.lastTs != "0") pulled.lastTs else place.lastTs
                if (pulled.messages.isEmpty()) {
                    ack(currentSession, place.id, lastTs, true)
                    continue
                }
                val selfEmail = pulled.selfLogin.ifEmpty { disc.selfEmail }
                // Only email platforms are gated; for others track stays null and both gate checks
                // below pass through.
                val track = if (EmailKind.isEmail(platform)) {
                    EmailTrack.gate(context, spaceId, pulled.title, pulled.messages, selfEmail, pulled.starred)
                } else {
                    null
                }
                // Sender-skipped mail is acked before any Vertex session is minted, so it costs no
                // model call.
                if (track != null && track.skipWithoutModel) {
                    ack(currentSession, place.id, lastTs, true)
                    continue
                }
                // Counted after the gate, so skipped senders never count as places with new notes
                // in the final status.
                pagesWithMessages++
                try {
                    // Minting inside the try means a mint failure only fails this place and is
                    // counted as a Gemini error.
                    val minted = mintVertex(vertex, vertexExpires, auth, currentSession)
                    vertex = minted.first
                    vertexExpires = minted.second
                    val ai = minted.first
                    val selfName = pulled.selfName.ifEmpty { disc.selfName.ifEmpty { selfEmail } }
                    if (track != null && track.needsClassify) {
                        // A classify failure becomes a track verdict, so the mail is kept rather
                        // than dropped, while the failure reason is still recorded.
                        val verdict = runCatching {
                            VertexClient.classifyEmailTrack(pulled.title, pulled.messages, selfEmail, selfName, ai)
                        }.getOrElse { EmailTrack.Verdict(true, "classify-failed", raw = it.message ?: "") }
                        EmailSenderSkipStore.recordClassify(
                            context, spaceId, track.sender, track.senderName, pulled.title, verdict.track, verdict.reason,
                        )
                        // A rejected thread is acked like a finished place and reported with the
                        // model's reason.
                        if (!verdict.track) {
                            ack(currentSession, place.id, lastTs, true)
                            updateMessage("$placeLabel: skipped (${verdict.reason})")
                            continue
                        }
                    }
                    val result = VertexClient.clusterGooglePlace(
                        platform, pulled.placeId, pulled.title, pulled.url, selfEmail, selfName,
                        pulled.messages, pulled.activeTopics, ai,
                    )
                    var threads = result.threads
                    var topics = result.topics.toMutableList()
                    // An empty topic list counts as an error, and no ack is sent for this place in
                    // this run.
                    if (topics.isEmpty()) {
                        updateMessage("$placeLabel: Gemini returned no topics")
                        geminiErrors++
                        continue
                    }
                    updateMessage("Embedding ${topics.size} topic summaries…")
                    // Any embed failure gives an empty list, the size check fails, and topics and
                    // threads are committed without embeddings.
                    val vectors = runCatching {
                        VertexClient.embedMany(topics.map { it.summary }, ai)
                    }.getOrDefault(emptyList())
                    // Vectors are paired by index: vector idx goes to topic idx and, if that index
                    // exists, to thread idx as well.
                    if (vectors.size == topics.size) {
                        val nextThreads = threads.toMutableList()
                        // Only vectors of the expected dimension are attached.
                        topics = topics.mapIndexed { idx, t ->
                            val v = vectors[idx]
                            // A vector of the wrong dimension leaves both the topic and the thread
                            // at that index unchanged.
                            if (v.size != VertexClient.EMBED_DIM) return@mapIndexed t
                            if (idx in nextThreads.indices) {
                                nextThreads[idx] = nextThreads[idx].copy(embedding = v.toList())
                            }
                            t.copy(embedding = v.toList())
                        }.toMutableList()
                        threads = nextThreads
                    }
                    // The refreshed session replaces currentSession for the commit, rollups, acks
                    // and done that follow.
                    currentSession = auth.validSession(currentSession)
                    val commit = commitTopicsWithLocalAttach(
                        context, auth, currentSession, threads, topics, spaceId, sdk, db,
                    )
                    rollupCommittedTopics(commit.rollups, auth, currentSession, ai, spaceId, sdk, db, updateMessage)
                    // Counts the topics submitted, not the rollups that come back.
                    topicsWritten += topics.size
                    ack(currentSession, place.id, lastTs, true)
                    updateMessage("$placeLabel: wrote ${topics.size} topics")
                } catch (e: Exception) {
                    // Cancellation is rethrown; any other failure only ends this place, with no
                    // ack, and the loop moves on.
                    if (e is CancellationException) throw e
                    updateMessage("$placeLabel: ${e.message ?: e.toString()}")
                    geminiErrors++
                }
            }
            done(currentSession)
            // Branches are checked in order; for example, 0 topics written from 2 places with new
            // messages and 1 error gives "Gemini errors on 2 places", while any written topic wins
            // over errors.
            return when {
                topicsWritten > 0 -> "$label: ${places.size} places, wrote $topicsWritten topics"
                pagesWithMessages == 0 -> "$label: ${places.size} places, nothing new"
                geminiErrors > 0 -> "$label: Gemini errors on $pagesWithMessages places"
                else -> "$label: Gemini wrote no topics ($pagesWithMessages places with new notes)"
            }
        } catch (e: Exception) {
            // Failures outside the per-place try, such as registering places, still reach done
            // before returning the message.
            done(currentSession)
            return "$label: ${e.message ?: e.toString()}"
        }
    }

    // Reuses the current Vertex session until it expires; a freshly minted one is treated as
    // expiring 90 seconds early, but is kept for at least a minute.
    private suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<VertexSession, Instant> {
        // The cached session is returned unchanged while now is before the stored expiry.
        if (current != null && Instant.now().isBefore(expires)) return current to expires
        val v = ThreadPoolAPI.vertexSession(auth, session)
        // For example, expiresIn 3600 gives 3510 seconds, while expiresIn 100 gives 10, which is
        // raised to 60.
        return v to Instant.now().plusSeconds((v.expiresIn - 90).coerceAtLeast(60).toLong())
    }

    /**
     * Resolves attachments against local settings, commits threads and topics in one call, then
     * mirrors each committed topic into the local index.
     */
    private suspend fun commitTopicsWithLocalAttach(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        prepared: List<PreparedThread>,
        preparedTopics: MutableList<PreparedTopic>,
        spaceId: String,
        spacePublicKey: ByteArray,
        db: TopicIndexDatabase,
    ): TopicCommitResult {
        // The resolver gets the mutable topic list before the commit, so whatever it changes there
        // is what gets submitted.
        TopicAttachResolver.resolve(context, preparedTopics, spaceId, AppSettings.load(context).clusteringThreshold)
        val commit = ThreadPoolAPIIngest.topicCommit(
            auth = auth,
            session = session,
            threads = prepared,
            topics = preparedTopics,
            retrieve = AppSettings.load(context).clusteringThreshold,
            sdk = spacePublicKey,
        )
        // Rollups come back in the same order as the submitted topics.
        preparedTopics.zip(commit.rollups).forEach { (pt, rollup) ->
            TopicIndexWriter.upsert(
                db = db,
                topicId = rollup.id,
                title = pt.title,
                summary = pt.summary,
                embedding = pt.embedding,
                entityKeys = pt.entityKeys,
                summaryHash = null,
                spaceId = spaceId,
            )
        }
        // The zip above stops at the shorter list; for example, with 3 topics and 2 rollups only
        // the first two are upserted, keyed by the server's rollup id with no summary hash.
        return commit
    }

    // Rolls up committed topics: merges a topic into a matching gray neighbour,
    // re-summarises it and stores its vector in the local index.
    private suspend fun rollupCommittedTopics(
        hints: List<TopicRollupHint>,
        auth: SupabaseAuthClient,
        session: AuthSession,
        vertex: VertexSession,
        spaceId: String,
        sdk: ByteArray,
        db: TopicIndexDatabase,
        updateMessage: (String) -> Unit
    ) {
        // Holds the ids already rolled up in a merge, so later hints for them are skipped.
        val skip = mutableSetOf<String>()
        for (hint in hints) {
            if (hint.id in skip) continue
            var topicId = hint.id
            var priorTitle = hint.priorTitle
            var pieces = mutableListOf<String>()
            pieces.addAll(hint.memberSummaries)
            // With no member summaries, the incoming summary becomes the only piece to roll up.
            if (pieces.isEmpty() && hint.incomingSummary.isNotEmpty()) {
                pieces.add(hint.incomingSummary)
            }

            // Only unmatched hints whose gray neighbour is a different topic try a merge.
            if (!hint.matched) {
                val gray = hint.grayNeighbor
                if (gray != null && gray.id != hint.id) {
                    // Failures in the same-topic check or the merge are swallowed, and the hint is
                    // then rolled up as it stands.
                    try {
                        // An empty neighbour summary falls back to the hint's prior summary for
                        // the comparison.
                        val graySum = gray.summary.ifEmpty { hint.priorSummary }
                        if (VertexClient.sameTopic(
                                hint.incomingTitle, hint.incomingSummary, gray.title, graySum, vertex)
                        ) {
                            val merged = ThreadPoolAPIIngest.topicMerge(
                                auth, session, gray.id, hint.id
                            )
                            skip.add(hint.id)
                            skip.add(merged.keepId) // rolled up here with all members; a later hint of it is stale
                            // After a merge the rollup targets the kept topic, using its prior
                            // title and its full member summaries.
                            topicId = merged.keepId
                            priorTitle = merged.priorTitle
                            pieces = merged.memberSummaries.toMutableList()
                        }
                    } catch (_: Exception) {}
                }
            }

            val uniquePieces = pieces.distinct()
            // For example, an unmatched, unmerged hint with one unique piece needs no merge, and
            // its summary is just that piece, trimmed.
            val needsMerge = hint.matched || topicId != hint.id || uniquePieces.size > 1
            // The title falls back from the incoming title to the prior title and then to "Topic".
            var title = hint.incomingTitle.ifEmpty { priorTitle.ifEmpty { "Topic" } }
            val fallbackSummary =
                uniquePieces.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
            var summary = fallbackSummary.ifEmpty { title }
            if (needsMerge) {
                updateMessage("Rolling up ${hint.incomingTitle.ifEmpty { "topic" }}…")
                try {
                    // If finalizing fails, the fallback title and joined summary computed above
                    // are kept.
                    val rolled = VertexClient.finalizeTopic(
                        priorTitle, hint.incomingTitle, uniquePieces, vertex)
                    title = rolled.title.ifEmpty { title }
                    summary = rolled.summary.ifEmpty { fallbackSummary }.ifEmpty { title }
                } catch (_: Exception) {}
            } else if (title.isEmpty()) {
                continue
            }

            // An embed failure leaves the vector list empty, and the rollup below is still sent
            // with an empty vector.
            val vectors = runCatching {
                VertexClient.embedMany(listOf(summary), vertex)
            }.getOrNull().orEmpty()

            try {
                // If the rollup call fails, the hint is dropped and the local index is not
                // touched.
                ThreadPoolAPIIngest.topicRollup(
                    auth,
                    session,
                    topicId,
                    title,
                    summary,
                    vectors.firstOrNull()?.toList().orEmpty(),
                    sdk,
                )
            } catch (_: Exception) {
                continue
            }
            try {
                val vector = vectors.firstOrNull()?.toList().orEmpty()
                // Only a vector of the full embedding dimension is stored locally, together with
                // the hint's merged entity keys, and write errors are ignored.
                if (vector.size == VertexClient.EMBED_DIM) {
                    TopicIndexWriter.upsert(
                        db,
                        topicId,
                        title,
                        summary,
                        vector,
                        hint.merged.entityKeys,
                        null,
                        spaceId,
                    )
                }
            } catch (_: Exception) {
            }
        }
    }
}
