/*
 * Tests the OAuth lifecycle of IntegrationsService against VendorTokens. It covers connect,
 * disconnect with token revocation, refresh of a nearly expired token on load, and parsing of
 * saved Slack channel picks.
 */
package ai.pellevio.threadpool.integrations

import ai.pellevio.threadpool.ingest.IngestFixture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONArray
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VendorTokens

@RunWith(RobolectricTestRunner::class)
class IntegrationsServiceTest {
    @After
    fun defaultLifetime() {
        // ttlSeconds is shared by all tests, so it is reset after each one to the hour that the
        // other tests assume.
        VendorTokens.ttlSeconds = 3600
    }

    @Test
    fun connectsAndDisconnectsThroughOAuth() = runBlocking {
        val f = IngestFixture("oauth-connect@example.com")
        // connect returns what finishOAuth reports, here the GitHub login, which also becomes the
        // row's subtitle.
        assertEquals("ren", f.connect("github", mapOf("github_login" to "ren")))
        val row = IntegrationsService.loadRows(f.auth, f.session).single { it.id == "github" }
        assertTrue(row.connected)
        assertEquals("GitHub" to "ren", row.name to row.subtitle)
        val token = f.credential("github").accessToken
        assertTrue(VendorTokens.valid("github", token))

        // Disconnect must also revoke the token at the vendor, which valid checks afterwards.
        IntegrationsService.disconnect(f.auth, f.session, "github")
        assertFalse(IntegrationsService.loadRows(f.auth, f.session).single { it.id == "github" }.connected)
        assertFalse(VendorTokens.valid("github", token))
    }

    @Test
    fun aTokenAboutToExpireIsRefreshedAndStoredAgain() = runBlocking {
        // A 30-second lifetime makes the first token nearly expired. The lifetime is set back to
        // an hour before the next load, so the refreshed token lasts.
        VendorTokens.ttlSeconds = 30
        val f = IngestFixture("oauth-refresh@example.com")
        f.connect("jira", mapOf("jira_cloud_id" to "cloud-r"))
        val first = f.credential("jira").accessToken
        VendorTokens.ttlSeconds = 3600
        val second = f.credential("jira").accessToken
        assertNotEquals(first, second)
        assertTrue(VendorTokens.valid("jira", second))
        // A third load that returns the same token shows the refreshed token was stored rather
        // than refreshed again.
        assertEquals(second, f.credential("jira").accessToken)
    }

    @Test
    fun slackPicksAreReadFromAJsonArrayOfIdsAndChannelObjects() {
        // An object entry keeps its name and kind, and a bare id string gets the id as its name
        // and the kind im.
        val raw = JSONArray("""[{"id":"C7","name":"deploys","kind":"group"},"D8"]""")
        assertEquals(
            listOf(SlackChannelPick("C7", "deploys", "group"), SlackChannelPick("D8", "D8", "im")),
            SlackChannelPick.parseMeta(raw),
        )
    }
}
