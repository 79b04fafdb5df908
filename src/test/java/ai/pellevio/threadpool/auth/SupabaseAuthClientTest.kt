/*
 * Tests SupabaseAuthClient against BackendStub, whose URL is set before each test: signing in with
 * the emailed one-time code that BackendStub exposes through lastCode, refusing a wrong code,
 * refreshing an expired session, signing in with a Google ID token, and carrying server error text
 * in AuthException. A successful sign-in is confirmed by calling the me function with the
 * session's access token and finding the email in the reply.
 */
package ai.pellevio.threadpool.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class SupabaseAuthClientTest {
    private val auth = SupabaseAuthClient()

    @Before
    fun pointAtStandIn() {
        System.setProperty("threadpool.backend.url", BackendStub.start())
    }

    private fun signIn(email: String): AuthSession = runBlocking {
        auth.sendOtp(email)
        auth.verifyOtp(email, BackendStub.lastCode(email)!!)
    }

    @Test
    fun signsInWithTheEmailedCode() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val session = signIn("ana@example.com")
        SessionStore.save(context, session)
        assertEquals("ana@example.com", SessionStore.load(context)?.email)
        assertTrue(auth.callFunction("me", "GET", session.accessToken).contains("ana@example.com"))
    }

    @Test
    fun wrongCodeIsRefused() {
        runBlocking { auth.sendOtp("bo@example.com") }
        // Adding one modulo a million and padding to six digits always gives a different code of
        // the same shape, e.g. 012345 becomes 012346 and 999999 becomes 000000.
        val wrong = "%06d".format((BackendStub.lastCode("bo@example.com")!!.toInt() + 1) % 1_000_000)
        val e = assertThrows(AuthException::class.java) { runBlocking { auth.verifyOtp("bo@example.com", wrong) } }
        assertEquals("Token has expired or is invalid", e.message)
        // A refused code leaves no session in the client.
        assertNull(auth.session.value)
    }

    @Test
    fun expiredSessionIsRefreshedOnce() = runBlocking {
        // expiresAt 0 makes the copy already expired, so validSession has to refresh it.
        val expired = signIn("cy@example.com").copy(expiresAt = 0)
        val fresh = auth.validSession(expired)
        assertNotEquals(expired.accessToken, fresh.accessToken)
        assertTrue(auth.callFunction("me", "GET", fresh.accessToken).contains("cy@example.com"))
        // Refreshing the same expired copy a second time must fail, so its refresh token works
        // only once.
        assertThrows(AuthException::class.java) { runBlocking { auth.validSession(expired) } }
        // Unit ends the runBlocking block so the test method returns nothing instead of the value
        // of assertThrows.
        Unit
    }

    @Test
    fun googleIdTokenSignsIn() = runBlocking {
        val session = FirebaseAuthBridge.signInWithGoogleIdToken(auth, BackendStub.mintGoogleIdToken("di@example.com"))
        assertEquals("di@example.com", session.email)
        auth.signOut(session.accessToken)
        // After signOut the server must reject the same access token.
        val e = assertThrows(AuthException::class.java) { runBlocking { auth.callFunction("me", "GET", session.accessToken) } }
        assertEquals("Invalid or expired JWT", e.message)
    }

    @Test
    fun functionErrorCarriesTheServerText() {
        val session = signIn("ed@example.com")
        val e = assertThrows(AuthException::class.java) {
            // auth.copy with a different space id keeps the signed-in user but targets a space
            // they are not in; the server's text must become the exception message.
            runBlocking { auth.copy("someone-elses-space").callFunction("me", "GET", session.accessToken) }
        }
        assertEquals("not a member of this space", e.message)
    }
}
