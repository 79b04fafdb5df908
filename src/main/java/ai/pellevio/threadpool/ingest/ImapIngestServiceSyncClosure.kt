/*
 * Runs one IMAP sync pass for a space and returns a one-line status string. It claims the sync on
 * the server, lists mailbox threads locally and registers them as places. For each registered
 * place it pulls the messages, may gate and classify them, clusters them into topics with Vertex,
 * embeds and commits those topics, and acknowledges the place. Progress goes to updateMessage
 * throughout, and the uid lists found during discovery are written into the caller's placeUids map
 * and read back per place. imapDone runs after the loop or when an exception escapes, while
 * per-place failures are counted and do not end the run.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.google.EmailKind
import ai.pellevio.threadpool.google.EmailSenderSkipStore
import ai.pellevio.threadpool.google.EmailTrack
import ai.pellevio.threadpool.imap.ImapConnectionSettings
import ai.pellevio.threadpool.imap.ImapIngestLocal
import ai.pellevio.threadpool.index.TopicIndexDatabase

import android.content.Context

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs of one sync and is invoked as a suspend function taking a CoroutineScope. The
 * returned string is the final status, whether it reports success, a skip or an error.
 */
internal class ImapIngestServiceSyncClosure(private val context: Context, private val spaceId: String, private val auth: SupabaseAuthClient, private val settings: ImapConnectionSettings, private val resync: Boolean, private val updateMessage: (String) -> Unit, private val session: AuthSession, private val password: String, private val placeUids: MutableMap<String, List<Int>>) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
                // The SDK is passed to pullMeta, commit and rollup, so the run stops here when it
                // is missing, before the try block and before any server call.
                val sdk = SpaceKeyStore.sdk(context, spaceId)
                    ?: return "E2EE SDK unavailable — unlock another device or use recovery"
                val spaceAuth = auth.copy(spaceId)
                EmailSenderSkipStore.beginSync()
                val selfEmail = settings.email.ifEmpty { settings.username }
                val db = TopicIndexDatabase(context)
                // Starts as the passed session and is replaced by validSession before each commit,
                // so later acks and imapDone use the refreshed value. Resync and claim still use
                // the original.
                var currentSession = session
                try {
                    if (resync) {
                        updateMessage("Resetting IMAP…")
                        val reset = ThreadPoolAPIIngest.imapResync(spaceAuth, session)
                        updateMessage("Cleared ${reset.threads} IMAP threads. Finding…")
                    }
                    updateMessage(if (!resync) "Finding IMAP from the last 14 days…" else "Resetting IMAP…")
                    val claim = ThreadPoolAPIIngest.imapClaim(spaceAuth, session)
                    // A claim whose first element is "already_running" ends the run with that
                    // status, and no places are listed.
                    if (claim.first == "already_running") {
                        return "IMAP sync already running on another device"
                    }
                    updateMessage("Listing mailbox threads from the last 14 days…")
                    val found = ImapIngestLocal.discoverPlaces(settings, password)
                    updateMessage("Registering ${found.size} IMAP threads…")
                    val places = ThreadPoolAPIIngest.imapUpsertPlaces(
                        spaceAuth,
                        session,
                        found.map { it.id to it.name },
                    )
                    // The map is cleared before refilling, so it holds only this run's discovery.
                    // An upserted place whose id is not in found gets an empty uid list through
                    // orEmpty below.
                    placeUids.clear()
                    for (place in found) {
                        placeUids[place.id] = place.uids
                    }

                    var topicsWritten = 0
                    var pagesWithMessages = 0
                    var geminiErrors = 0
                    // The Vertex session and its expiry start as null and EPOCH. Each place hands
                    // both to mintVertex and keeps the returned pair, so one session can carry
                    // across places.
                    var vertex: VertexSession? = null
                    var vertexExpires: Instant = Instant.EPOCH
                    for ((i, place) in places.withIndex()) {
                        val label = place.name ?: place.id
                        updateMessage("$label (${i + 1}/${places.size})…")
                        val uids = placeUids[place.id].orEmpty()
                        val active = ThreadPoolAPIIngest.imapPullMeta(spaceAuth, currentSession, place.id, sdk)
                        val thread = ImapIngestLocal.pullThread(
                            settings,
                            password,
                            place.id,
                            uids,
                            place.oldest,
                            selfEmail,
                            active,
                        )
                        // A thread with no messages is acked and skipped, and it is not counted in
                        // pagesWithMessages. When thread.lastTs is "" the place's stored lastTs is
                        // sent instead.
                        if (thread.messages.isEmpty()) {
                            ThreadPoolAPIIngest.imapAck(
                                spaceAuth,
                                currentSession,
                                place.id,
                                thread.lastTs.ifEmpty { place.lastTs },
                                true,
                            )
                            continue
                        }
                        // Gating runs only when EmailKind treats "imap" as email. Otherwise track
                        // is null, and both the skip and the classify steps below are bypassed.
                        val track = if (EmailKind.isEmail("imap")) {
                            EmailTrack.gate(
                                context,
                                spaceId,
                                thread.title,
                                thread.messages,
                                selfEmail,
                                thread.starred,
                            )
                        } else {
                            null
                        }
                        // The gate can drop a thread without any model call. Such a place is acked
                        // and not counted as having messages.
                        if (track != null && track.skipWithoutModel) {
                            ThreadPoolAPIIngest.imapAck(
                                spaceAuth,
                                currentSession,
                                place.id,
                                thread.lastTs.ifEmpty { place.lastTs },
                                true,
                            )
                            continue
                        }
                        // Counts every place that reaches the model stage, including ones later
                        // classified out, and feeds the final status.
                        pagesWithMessages++
                        // Failures from here on are reported per place and the sync moves on.
                        try {
                            val mintedVertex = ImapIngestService.mintVertex(vertex, vertexExpires, spaceAuth, currentSession)
                            vertex = mintedVertex.first
                            vertexExpires = mintedVertex.second
                            val ai = mintedVertex.first
                            if (track != null && track.needsClassify) {
                                // A failed classification becomes a verdict with track true and
                                // reason "classify-failed", so the thread is still clustered. The
                                // exception text is kept in raw.
                                val verdict = runCatching {
                                    VertexClient.classifyEmailTrack(
                                        thread.title,
                                        thread.messages,
                                        selfEmail,
                                        thread.selfName.ifEmpty { selfEmail },
                                        ai,
                                    )
                                }.getOrElse { EmailTrack.Verdict(true, "classify-failed", raw = it.message ?: "") }
                                EmailSenderSkipStore.recordClassify(
                                    context,
                                    spaceId,
                                    track.sender,
                                    track.senderName,
                                    thread.title,
                                    verdict.track,
                                    verdict.reason,
                                )
                                // A rejected verdict acks the place and moves on. The place stays
                                // counted in pagesWithMessages but adds no topics.
                                if (!verdict.track) {
                                    ThreadPoolAPIIngest.imapAck(
                                        spaceAuth,
                                        currentSession,
                                        place.id,
                                        thread.lastTs.ifEmpty { place.lastTs },
                                        true,
                                    )
                                    updateMessage("$label: skipped (${verdict.reason})")
                                    continue
                                }
                            }
                            var topics: MutableList<PreparedTopic>
                            val result = VertexClient.clusterGooglePlace(
                                "imap",
                                thread.placeId,
                                thread.title,
                                thread.url,
                                selfEmail,
                                thread.selfName.ifEmpty { selfEmail },
                                thread.messages,
                                thread.activeTopics,
                                ai,
                            )
                            var threads = result.threads
                            topics = result.topics.toMutableList()
                            // An empty cluster result counts as a Gemini error and skips this
                            // place without an ack.
                            if (topics.isEmpty()) {
                                updateMessage("$label: Gemini returned no topics")
                                geminiErrors++
                                continue
                            }
                            updateMessage("Embedding ${topics.size} topic summaries…")
                            // If embedding throws, the empty default cannot match topics.size, so
                            // the topics are committed without embeddings.
                            val embeddings = runCatching {
                                VertexClient.embedMany(topics.map { it.summary }, ai)
                            }.getOrDefault(emptyList())
                            // Vectors are attached only when the counts match, and each one must
                            // also have EMBED_DIM entries. For example, with 3 topics, 2 threads
                            // and three full-size vectors, all three topics get embeddings, but
                            // only threads 0 and 1 are updated, with the vectors of topics 0 and
                            // 1.
                            if (embeddings.size == topics.size) {
                                val nextThreads = threads.toMutableList()
                                // Only vectors of the expected dimension are attached to the topic and its thread.
                                topics = topics.mapIndexed { idx, t ->
                                    val v = embeddings[idx]
                                    if (v.size == VertexClient.EMBED_DIM) {
                                        val embedding = v.toList()
                                        if (idx in nextThreads.indices) {
                                            nextThreads[idx] = nextThreads[idx].copy(embedding = embedding)
                                        }
                                        t.copy(embedding = embedding)
                                    } else {
                                        t
                                    }
                                }.toMutableList()
                                threads = nextThreads
                            }
                            // The session is refreshed right before commit. The result is then
                            // used for the rollup, the ack and every later place.
                            currentSession = spaceAuth.validSession(currentSession)
                            val commit = ImapIngestService.commitTopicsWithLocalAttach(context,
                                spaceAuth, currentSession, threads, topics, spaceId, sdk, db,
                            )
                            // Only the rollups returned by the commit are processed, using the
                            // same session, Vertex session and database.
                            ImapIngestService.rollupCommittedTopics(commit.rollups,
                                spaceAuth, currentSession, ai, spaceId, sdk, db, updateMessage,
                            )
                            topicsWritten += topics.size
                            // This ack sends thread.lastTs as is, with no fallback to the place's
                            // timestamp as on the skip paths.
                            ThreadPoolAPIIngest.imapAck(
                                spaceAuth,
                                currentSession,
                                place.id,
                                thread.lastTs,
                                true,
                            )
                            updateMessage("$label: wrote ${topics.size} topics")
                        } catch (e: Exception) {
                            // Any exception in the model or commit stage is counted as a Gemini
                            // error, whatever its source. The place is not acked, and the loop
                            // continues with the next place.
                            updateMessage("${place.name ?: place.id}: ${e.message ?: e.toString()}")
                            geminiErrors++
                        }
                    }
                    // Runs once after all places, including when every place failed inside its own
                    // try.
                    ThreadPoolAPIIngest.imapDone(spaceAuth, currentSession)
                    // The first matching case wins. For example, 0 topics written, 3 places with
                    // messages and 1 error gives "IMAP: Gemini errors on 3 places". If all 3
                    // places were classified out with no errors, the else message is used.
                    return when {
                        topicsWritten > 0 -> "IMAP: ${places.size} places, wrote $topicsWritten topics"
                        pagesWithMessages == 0 -> "IMAP: ${places.size} places, nothing new"
                        geminiErrors > 0 -> "IMAP: Gemini errors on $pagesWithMessages places"
                        else -> "IMAP: Gemini wrote no topics ($pagesWithMessages places with new notes)"
                    }
                } catch (e: Exception) {
                    // Release the sync claim before reporting the failure.
                    ThreadPoolAPIIngest.imapDone(spaceAuth, currentSession)
                    // The exception message is returned as the status, or its toString when the
                    // message is null.
                    return e.message ?: e.toString()
                }
    }
}
