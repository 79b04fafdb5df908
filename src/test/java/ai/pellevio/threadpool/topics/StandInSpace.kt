/*
 * Sets up a signed-in BackendStub account with a new space and that space's key on the device, and
 * commits topics through ThreadPoolAPIIngest.topicCommit, so service tests read encrypted rows as
 * ingest would write them. Construction signs in, creates the space and loads the key. Each commit
 * then sets the auth client's space, embeds the text, builds one thread and one topic, and returns
 * the new topic's id.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.PreparedThread
import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.backend.BackendStub
import stubs.vertex.VertexStub

/**
 * Test set-up: a user signed in to the backend stand-in with a new space and its key on this device, and
 * topics committed the way the ingest services commit them (embedded through the Vertex stand-in,
 * encrypted by ThreadPoolAPIIngest.topicCommit).
 */
open class StandInSpace(email: String) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val auth = SupabaseAuthClient()
    val session: AuthSession
    val spaceId: String
    /**
     * This is the key of spaceId only. A commit into another space loads that space's key instead.
     */
    val sdk: ByteArray

    init {
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        session = runBlocking {
            auth.sendOtp(email)
            auth.verifyOtp(email, BackendStub.lastCode(email)!!)
        }
        // !! fails construction if the create action returns no id.
        spaceId = runBlocking { ThreadPoolAPI.spaceAction(auth, session, "create", name = "Team").createdId!! }
        sdk = SpaceKeyStore.loadOrCreateSdk(context, spaceId)
    }

    /** Commits one Slack thread as a new topic in [space]; [people] are (name, relation) pairs, the first one quoted. */
    fun commit(
        title: String,
        quote: String,
        people: List<Pair<String, String>>,
        attention: String = "participated",
        lastActivity: String = "2026-01-05T10:00:00Z",
        space: String = spaceId,
    ): String = runBlocking {
        // This changes the shared auth client's space, so later calls on the same client also
        // target this space.
        auth.setSpaceId(space)
        // The embedded text joins title and quote, for example "Release checklist. Freeze the
        // release branch on Monday".
        val embedding = VertexClient.embedMany(listOf("$title. $quote"), ThreadPoolAPI.vertexSession(auth, session)).first().toList()
        // Item id and permalink come from the title's hashCode, so two commits with the same title
        // get the same item id and link.
        val item = "C1:${title.hashCode()}"
        val url = "https://slack.example/archives/C1/p${title.hashCode()}"
        // Every person gets the same last_at, the commit's lastActivity.
        val participants = people.map { (name, relation) -> mapOf("name" to name, "relation" to relation, "last_at" to lastActivity) }
        // The single statement is attributed to the first person, so people must not be empty or
        // first() throws.
        val statement = mapOf("who" to people.first().first, "when" to lastActivity, "what" to quote, "kind" to "decision")
        val thread = PreparedThread(
            platformItemId = item, channel = "C1", permalink = url, kind = "thread", title = title, summary = quote,
            attention = attention, participants = participants, statements = listOf(statement), entityKeys = emptyList(),
            lastActivity = lastActivity, place = "slack:C1", placeLabel = "#eng", blockedBy = emptyList(), blocking = emptyList(),
            embedding = embedding, links = listOf(mapOf("url" to url, "preview" to quote)),
        )
        val topic = PreparedTopic(
            title = title, summary = quote, attention = attention, entityKeys = emptyList(), participants = participants,
            places = listOf(mapOf("url" to url, "preview" to quote)), threadItemIds = listOf(item), blockedBy = emptyList(),
            blocking = emptyList(), embedding = embedding, forceNewTopic = true,
        )
        // The key is loaded for space, which may differ from the sdk field. The result is the id
        // of the first rollup returned.
        ThreadPoolAPIIngest.topicCommit(auth, session, listOf(thread), listOf(topic), sdk = SpaceKeyStore.loadOrCreateSdk(context, space)).rollups.first().id
    }
}
