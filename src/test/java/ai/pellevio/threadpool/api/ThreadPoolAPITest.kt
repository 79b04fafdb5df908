/*
 * Exercises ThreadPoolAPI and ThreadPoolAPIIngest against the BackendStub server, whose URL is set
 * before each test. Two tests sign in by emailed code and create a space through signInToNewSpace,
 * and the rollup test builds its space with StandInSpace. The tests check that credential metadata
 * comes back with integers widened to Long and null entries dropped, that a 200 reply whose body
 * carries an error still raises AuthException, that a rollup stores the new title and summary only
 * inside the encrypted payload, and that a question full of quotes and control characters is
 * accepted.
 */
package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.topics.StandInSpace
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.backend.Topics
import stubs.backend.serveOnLoopback

@RunWith(RobolectricTestRunner::class)
class ThreadPoolAPITest {
    private val auth = SupabaseAuthClient()

    @Before
    fun pointAtStandIn() {
        // Runs before each test and again from the refusal test's finally block, so the backend
        // URL property points back at BackendStub after a test swaps it.
        System.setProperty("threadpool.backend.url", BackendStub.start())
    }

    private fun signInToNewSpace(email: String): AuthSession = runBlocking {
        // lastCode reads the code BackendStub recorded for this email, so sendOtp has to run
        // before it.
        auth.sendOtp(email)
        val session = auth.verifyOtp(email, BackendStub.lastCode(email)!!)
        // The created space's id is set on the shared auth client, which the later calls in each
        // test use.
        auth.setSpaceId(ThreadPoolAPI.spaceAction(auth, session, "create", name = "Acme").createdId)
        session
    }

    @Test
    fun uploadedCredentialComesBackWithItsIntegerMetadata() = runBlocking {
        val session = signInToNewSpace("dee@example.com")
        ThreadPoolAPI.uploadCredential(
            auth, session, "github", byteArrayOf(1, 2, 3), null, listOf("repo"),
            mapOf("github_installation_id" to 51234567, "github_login" to "dee", "github_name" to null),
        )
        val cred = ThreadPoolAPIIngest.fetchCredential(auth, session, "github")!!
        // The Int 51234567 is expected back as a Long, and the null github_name entry is expected
        // to be absent rather than stored as null.
        assertEquals(51234567L, cred.metadata["github_installation_id"])
        assertEquals("dee", cred.metadata["github_login"])
        assertFalse(cred.metadata.containsKey("github_name"))
    }

    @Test(expected = AuthException::class)
    fun credentialUploadRefusedInTheBodyFails() = runBlocking {
        // This local server reads the request and answers 200 with an error body, so the expected
        // AuthException has to come from reading the body, not from the status code.
        System.setProperty("threadpool.backend.url", serveOnLoopback("refusing-backend", "/") { ex ->
            ex.requestBody.readBytes()
            val bytes = """{"error":"credential not stored"}""".toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        })
        try {
            ThreadPoolAPI.uploadCredential(auth, AuthSession("token", "refresh", Long.MAX_VALUE), "github", byteArrayOf(1), null, emptyList(), emptyMap())
        } finally {
            pointAtStandIn()
        }
    }

    @Test
    fun rollupSendsTheNewTitleAndSummaryOnlyEncrypted() = runBlocking {
        val space = StandInSpace("rollup@example.com")
        val id = space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "participant"))
        ThreadPoolAPIIngest.topicRollup(space.auth, space.session, id, "Release plan", "Freeze on Tuesday", emptyList(), space.sdk)
        val stored = Topics.topics.getValue(id)
        // Neither the new title nor the new summary may appear in the plaintext fields; they are
        // read back only by decrypting the payload with the space's key.
        assertFalse("Release plan" in stored.title || "Tuesday" in stored.summary)
        val payload = TopicE2EE.decryptPayload(TopicE2EE.decodeBase64(stored.payload)!!, space.sdk)
        assertEquals("Release plan" to "Freeze on Tuesday", payload.title to payload.summary)
    }

    @Test
    fun questionWithQuotesAndNewlinesIsSentAsValidJson() = runBlocking {
        val session = signInToNewSpace("eve@example.com")
        // The question holds quotes, a newline and a tab, and the topic id a quote; getting an
        // empty card list back shows the server parsed the request.
        val result = ThreadPoolAPI.askRetrieve(auth, session, "Who said \"ship it\"\nand\twhen?", topicIds = listOf("t\"1"))
        assertTrue(result.cards.length() == 0)
    }
}
