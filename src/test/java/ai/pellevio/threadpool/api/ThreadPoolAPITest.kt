package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class ThreadPoolAPITest {
    private val auth = SupabaseAuthClient()

    @Before
    fun pointAtStandIn() {
        System.setProperty("threadpool.backend.url", BackendStub.start())
    }

    private fun signInToNewSpace(email: String): AuthSession = runBlocking {
        auth.sendOtp(email)
        val session = auth.verifyOtp(email, BackendStub.lastCode(email)!!)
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
        assertEquals(51234567L, cred.metadata["github_installation_id"])
        assertEquals("dee", cred.metadata["github_login"])
        assertFalse(cred.metadata.containsKey("github_name"))
    }

    @Test
    fun questionWithQuotesAndNewlinesIsSentAsValidJson() = runBlocking {
        val session = signInToNewSpace("eve@example.com")
        val result = ThreadPoolAPI.askRetrieve(auth, session, "Who said \"ship it\"\nand\twhen?", topicIds = listOf("t\"1"))
        assertTrue(result.cards.length() == 0)
    }
}
