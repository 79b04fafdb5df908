/*
 * Checks VertexClient against VertexStub, whose URL is set in the threadpool.vertex.url property
 * before each test, using one fixed VertexSession. Embeddings are compared by dot product, and
 * clustering is checked for how it groups Slack messages, builds item ids and permalinks and
 * reuses a known topic. One test swaps in a local server that returns a JSON answer cut off at the
 * token limit, to check that generateJSONPublic closes it and keeps the complete parts.
 */
package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.serveOnLoopback
import stubs.vertex.VertexStub

@RunWith(RobolectricTestRunner::class)
class VertexClientTest {
    private val session = VertexSession("vertex-token", 600, "proj", "us-central1", "gemini-2.5-flash")

    @Before
    fun useStandIn() {
        System.setProperty("threadpool.vertex.url", VertexStub.start())
    }

    /**
     * A plain dot product with no normalisation; it is a cosine only for unit-length vectors, and
     * the test only compares two scores against each other.
     */
    private fun cosine(a: DoubleArray, b: DoubleArray) = a.indices.sumOf { a[it] * b[it] }

    @Test
    fun embedsTextsSoThatSimilarOnesAreNear() {
        // The control character once broke the hand-built request body.
        val v = VertexClient.embedMany(
            listOf("Deploy the billing service\u0001", "billing service deploy\n\"today\"", "lunch menu pizza"), session,
        )
        // Each of the three texts must give a 768-value vector, and the billing pair, despite word
        // order, quotes and the control character, must score higher than the pizza text.
        assertEquals(listOf(768, 768, 768), v.map { it.size })
        assertTrue(cosine(v[0], v[1]) > cosine(v[0], v[2]))
    }

    @Test(expected = AuthException::class)
    fun refusedWithoutToken() {
        // An empty access token is expected to raise AuthException.
        VertexClient.embedMany(listOf("anything"), session.copy(accessToken = ""))
    }

    @Test
    fun clusterChannelGroupsMessagesIntoTopics() {
        val msgs = listOf(
            SlackDraftMessage(user = "U1", name = "Ann", text = "The billing export job fails on LOOPLAT-12 since Monday", ts = "1700000001.000100"),
            SlackDraftMessage(user = "U2", name = "Bob", text = "I'll fix the billing export job", ts = "1700000002.000100"),
            SlackDraftMessage(user = "U3", name = "Cara", text = "Offsite venue booking: can you confirm the hotel?", ts = "1700000003.000100"),
            SlackDraftMessage(user = "U4", name = "Dan", text = "Venue booking for the offsite is confirmed at the hotel", ts = "1700000004.000100"),
        )
        // The known topic t-7 is passed as active in the channel, so the venue messages are
        // expected to join it instead of forming a new thread.
        val known = ChannelActiveTopic("t-7", "Offsite venue booking", "", "participated", emptyList(), emptyList())
        val r = VertexClient.clusterChannel("C1", "ops", "U9", "Me Person", "https://acme.slack.com", msgs, listOf(known), session)

        assertEquals(2, r.topics.size)
        // Destructuring follows the order of threads: the billing thread first, then the venue
        // thread.
        val (billing, venue) = r.threads
        // A new thread's id is slack:<channel>:<ts of its first message>, while its permalink uses
        // the last message's ts with the dot removed, e.g. 1700000002.000100 becomes
        // p1700000002000100.
        assertEquals("slack:C1:1700000001.000100", billing.platformItemId)
        assertEquals(listOf("1700000001.000100", "1700000002.000100"), billing.links.map { it["ts"] })
        assertEquals("https://acme.slack.com/archives/C1/p1700000002000100", billing.permalink)
        assertTrue("LOOPLAT-12" in r.topics[0].entityKeys)
        assertEquals(setOf("Ann", "Bob"), billing.participants.map { it["name"] }.toSet())
        // The venue thread takes the known topic id instead of a message ts.
        assertEquals("slack:C1:t-7", venue.platformItemId)
        assertEquals(listOf(venue.platformItemId), r.topics[1].threadItemIds)
        assertTrue(r.topics[1].title.contains("venue", ignoreCase = true))
    }

    @Test
    fun answerCutOffInsideATopicIsClosedInOrder() {
        // The answer stops inside the second topic object, within the topics array.
        val cut = """{"n":2,"topics":[{"title":"Billing export","summary":"The export job fails","i":[1,2]},{"title":"Venue booking","i":[3"""
        // finishReason MAX_TOKENS marks the answer as cut off at the output token limit.
        val answer = JSONObject().put("candidates", JSONArray().put(JSONObject().put("finishReason", "MAX_TOKENS")
            .put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", cut)))))).toString().toByteArray()
        System.setProperty("threadpool.vertex.url", serveOnLoopback("cut-vertex", "/") { ex ->
            ex.requestBody.readBytes()
            ex.sendResponseHeaders(200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        })
        // useStandIn in finally restores the VertexStub URL even when the call throws.
        val obj = try { VertexClient.generateJSONPublic("Group the messages", session, 256).obj } finally { useStandIn() }
        assertEquals(2, obj.getInt("n"))
        val topics = obj.getJSONArray("topics")
        assertEquals(listOf("Billing export", "Venue booking"), (0 until topics.length()).map { topics.getJSONObject(it).getString("title") })
        assertEquals("The export job fails", topics.getJSONObject(0).getString("summary"))
    }
}
