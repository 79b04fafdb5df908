/*
 * Runs one GitHub pull-request sync for a space as a suspend function, reporting progress through
 * updateMessage and returning a final status string. It checks the background-ingest setting and
 * the space key, can wipe existing GitHub threads, discovers PRs, and loads the stored GitHub
 * credential, re-uploading it encrypted when resolution yields a metadata patch. Each registered
 * PR is pulled, clustered into threads and topics through VertexClient, embedded, committed and
 * rolled up, then acknowledged with its last timestamp. A failure on one PR is recorded and the
 * loop moves on, while any other exception ends the run with its message as the result.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.CredentialE2EE
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.content.Context
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs for a single run; invoke never uses its scope argument.
 */
internal class GitHubIngestServiceSyncClosure(
    private val context: Context,
    private val spaceId: String,
    private val auth: SupabaseAuthClient,
    private val updateMessage: (String) -> Unit,
    private val resync: Boolean,
    private val session: AuthSession,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // The run stops here with a status message, before any server call, when background ingest
        // is turned off.
        if (!DeviceCapabilities.load(context).backgroundIngestEnabled) {
            return "Background sync is off — enable in Settings"
        }
        // Without the space key nothing can be decrypted or encrypted later, so the run ends
        // before any network work.
        val userKey = SpaceKeyStore.sdk(context, spaceId)
            ?: return "E2EE SDK unavailable — unlock another device or use recovery"
        // API calls below use this copy for spaceId, while session refresh is still asked of auth
        // itself.
        val sa = auth.copy(spaceId)
        updateMessage(if (resync) "Resetting GitHub PRs…" else "Finding PRs you are on…")
        // githubDone is called here before the try and once more after the loop, with whatever
        // session is current by then.
        ThreadPoolAPIIngest.githubDone(sa, session)
        try {
            if (resync) {
                val wiped = ThreadPoolAPIIngest.githubResync(sa, session)
                updateMessage("Cleared ${wiped.threads} GitHub threads. Finding PRs…")
            }
            val disc = ThreadPoolAPIIngest.githubDiscover(sa, session)
            // A discover result whose first element is "already_running" returns here, before the
            // credential is read or any PR is registered.
            if (disc.first == "already_running") return "Sync already running on another device"

            val cred = OAuthCredentialStore.load(sa, session, "github", userKey)
            val bundle = cred.bundle
            val token = bundle.accessToken
            val metadata = cred.metadata.toMutableMap()
            // When resolution returns a metadata patch, it is merged into the metadata and the
            // same bundle is encrypted and uploaded again; entries with null values are dropped so
            // the map fits the upload's non-null Any values.
            val resolved = GithubAPIClient.resolveCredential(token, metadata)
            val ghCred = resolved.cred
            resolved.metadataPatch?.let { patch ->
                metadata.putAll(patch)
                val blob = CredentialE2EE.encrypt(bundle, userKey)
                ThreadPoolAPI.uploadCredential(
                    sa, session, "github", blob, bundle.expiresAt, cred.scopes,
                    metadata.filterValues { it != null }.mapValues { it.value as Any }, cred.encryptionVersion,
                )
            }

            val searched = GithubAPIClient.searchRelatedPrs(ghCred)
            val prs = ThreadPoolAPIIngest.registerIngestPlaces(sa, session, "github-ingest", searched)
            // The minted Vertex session and its expiry start empty and at EPOCH and are passed
            // back into mintVertex for every PR, so each PR works from the values the previous one
            // left.
            var vertexSession: VertexSession? = null
            var vertexSessionExpiresAt: Instant = Instant.EPOCH
            // Replaced by auth.validSession before each commit; later acks and topic lookups use
            // the newest session.
            var currentSession = session
            var totalTopics = 0
            var pagesWithMessages = 0
            var processed = 0
            var hadError = false
            val db = TopicIndexDatabase(context)
            for (pr in prs) {
                processed++
                updateMessage("${pr.name ?: pr.id} ($processed/${prs.size})…")
                val page = GithubAPIClient.pullPullRequest(ghCred, pr.id, pr.oldest)
                val active = ThreadPoolAPIIngest.activeTopicsForIngest(
                    sa, currentSession, "github-ingest", pr.id, userKey,
                )
                // The page is fetched from pr.oldest, then its active topics are replaced with the
                // ones loaded for this PR.
                val pulled = page.copy(activeTopics = active)
                if (pulled.messages.isEmpty()) {
                    ThreadPoolAPIIngest.githubAck(
                        sa, currentSession, pr.id,
                        if (pulled.lastTs != "0") pulled.lastTs else pr.lastTs,
                        true,
                    )
                    continue
                }
                pagesWithMessages++
                try {
                    val minted = GitHubIngestService.mintVertex(vertexSession, vertexSessionExpiresAt, sa, currentSession)
                    vertexSession = minted.first
                    vertexSessionExpiresAt = minted.second
                    val vertex = minted.first
                    val gem = VertexClient.clusterPullRequest(
                        pulled.placeId, pulled.title, pulled.url,
                        pulled.selfLogin.ifEmpty { ghCred.login },
                        pulled.selfName.ifEmpty { ghCred.name },
                        pulled.messages, pulled.activeTopics, vertex,
                    )
                    var threads = gem.threads
                    var topics = gem.topics.toMutableList()
                    // This continue skips the ack, so the PR is left unacknowledged and the run
                    // counts as having an error.
                    if (topics.isEmpty()) {
                        updateMessage("${pr.name ?: pr.id}: Gemini returned no topics")
                        hadError = true
                        continue
                    }
                    updateMessage("Embedding ${topics.size} topic summaries…")
                    // A failing embedMany call is swallowed and topics are committed without
                    // embeddings.
                    runCatching {
                        VertexClient.embedMany(topics.map { it.summary }, vertex)
                    }.onSuccess { vectors ->
                        if (vectors.size == topics.size) {
                            val nextThreads = threads.toMutableList()
                            topics = topics.mapIndexed { index, topic ->
                                // Only vectors of the expected dimension are attached
                                val embedding = vectors[index].takeIf { it.size == VertexClient.EMBED_DIM }?.toList()
                                if (embedding == null) {
                                    topic
                                } else {
                                    // The thread at the same index gets the embedding only if it
                                    // exists: with 3 topics and 2 threads, topic 2 is embedded but
                                    // no thread is.
                                    if (index in nextThreads.indices) {
                                        nextThreads[index] = nextThreads[index].copy(embedding = embedding)
                                    }
                                    topic.copy(embedding = embedding)
                                }
                            }.toMutableList()
                            threads = nextThreads
                        }
                    }
                    currentSession = auth.validSession(currentSession)
                    val committed = GitHubIngestService.commitTopicsWithLocalAttach(
                        context, sa, currentSession, threads, topics, spaceId, userKey, db,
                    )
                    GitHubIngestService.rollupCommittedTopics(
                        committed.rollups, sa, currentSession, vertex, spaceId, userKey, db, updateMessage,
                    )
                    totalTopics += topics.size
                    // The ack comes only after commit and rollup succeed; an exception above goes
                    // to the catch and leaves this PR unacknowledged.
                    ThreadPoolAPIIngest.githubAck(sa, currentSession, pr.id, pulled.lastTs, true)
                    updateMessage("${pr.name ?: pr.id}: wrote ${topics.size} topics")
                } catch (e: Exception) {
                    // The error is shown and the loop continues with the next PR.
                    hadError = true
                    updateMessage("${pr.name ?: pr.id}: ${e.message ?: e.toString()}")
                }
            }
            ThreadPoolAPIIngest.githubDone(sa, currentSession)
            // Outcomes are checked in order: no pages with messages means nothing new, messages
            // with zero topics reports errors or empty output, and otherwise the topic total is
            // reported.
            if (totalTopics == 0 && pagesWithMessages == 0) {
                return "GitHub sync finished — ${prs.size} PRs, nothing new"
            }
            if (totalTopics == 0) {
                val detail = if (hadError) {
                    "Gemini errors on $pagesWithMessages PRs"
                } else {
                    "Gemini wrote no topics ($pagesWithMessages PRs with new notes)"
                }
                return "GitHub sync finished — $detail"
            }
            return "GitHub sync finished — ${prs.size} PRs, wrote $totalTopics topics"
        } catch (e: Exception) {
            // Errors outside the per-PR catch become the returned status instead of propagating.
            return e.message ?: e.toString()
        }
    }
}
