/*
 * Checks that TopicHistoryRunner finds an older GitHub pull request for a committed topic and
 * attaches it as a second thread. It also checks that the Slack history query builder keeps a
 * channel-narrowed search and adds a before: bound.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.crypto.CredentialE2EE
import ai.pellevio.threadpool.integrations.IntegrationRow
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VendorTokens
import stubs.github.GitHubStub
import stubs.keystore.KeyStoreStub

@RunWith(RobolectricTestRunner::class)
class TopicHistoryRunnerTest {
    /**
     * Gives an ISO-8601 instant string the given number of days before now.
     */
    private fun daysAgo(days: Long) = Instant.now().minus(days, ChronoUnit.DAYS).toString()

    @Test
    fun findOlderAttachesAnOldPullRequestToTheTopic() = runBlocking {
        // KeyStoreStub is installed before StandInSpace creates the space key.
        KeyStoreStub.install()
        System.setProperty("threadpool.github.url", GitHubStub.start())
        val space = StandInSpace("history@example.com")
        val topicId = space.commit("Retry uploads", "Retry uploads with backoff and a cap", listOf("Ana" to "participant"))
        val token = VendorTokens.mint("github", mapOf("github_login" to "hana")).accessToken
        // The GitHub token is encrypted with the space key, and the metadata login "hana" matches
        // the pull request's author below.
        ThreadPoolAPI.uploadCredential(
            space.auth, space.session, "github", CredentialE2EE.encryptOAuth(token, null, null, null, space.sdk),
            null, emptyList(), mapOf("github_login" to "hana"),
        )
        GitHubStub.addRepo("acme/uploads")
        // The pull request is 40 days old and its comment 30 days old.
        GitHubStub.addPullRequest("acme/uploads", 3, "Retry uploads", "Adds backoff to retry uploads", "hana", daysAgo(40))
        GitHubStub.comment("acme/uploads", 3, "bo", "retry uploads need a cap", daysAgo(30))
        val detail = TopicCatalogService.loadDetail(space.context, space.auth, space.session, space.spaceId, topicId)

        val log = mutableListOf<String>()
        val result = TopicHistoryRunner.run(
            space.context, space.auth, space.session, space.spaceId, detail,
            listOf(IntegrationRow("github", "GitHub", true, null)), { log += it },
        )
        // The runner's log lines become the failure message if the ingested count is not 1.
        assertEquals(log.joinToString("\n"), 1, result.ingested)
        val after = TopicCatalogService.loadDetail(space.context, space.auth, space.session, space.spaceId, topicId)
        // The committed Slack thread must be followed by the attached GitHub one.
        assertEquals(listOf("slack", "github"), after.threads.map { it.platform })
    }

    @Test
    fun aBroadSlackSearchNarrowedByAChannelIsKept() {
        val q = TopicHistoryQueryBuilders.buildSlackHistoryQuery("from:me #uploads retry", Instant.ofEpochSecond(2_000_000))
        // The bound is 2,000,000 − 14 × 86,400 = 790,400 epoch seconds, so the expected query is
        // "from:me #uploads retry before:790400".
        assertEquals("from:me #uploads retry before:${2_000_000 - 14 * 86_400}", q)
    }
}
