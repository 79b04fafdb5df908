/*
 * Seeds GitHubStub with one pull request and its commit, review and comment, then pulls it twice
 * through GithubAPIClient: first with a 14-day lookback, then from the first pull's lastTs. The
 * second pull returns only the new comment plus the description, and searchRelatedPrs lists the
 * pull request by id together with its title.
 */
package ai.pellevio.threadpool.github

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VendorTokens
import stubs.github.GitHubStub

@RunWith(RobolectricTestRunner::class)
class GithubAPIClientTest {
    private fun ago(hours: Long) = Instant.now().minus(hours, ChronoUnit.HOURS).toString()

    @Test
    fun prPageTakesEverythingFromTheLookbackThenOnlyWhatIsNew() = runBlocking {
        System.setProperty("threadpool.github.url", GitHubStub.start())
        val token = VendorTokens.mint("github", mapOf("github_login" to "ana")).accessToken
        GitHubStub.addRepo("acme/api")
        GitHubStub.addPullRequest("acme/api", 7, "Retry uploads", "Adds backoff", "ana", ago(24 * 21))
        GitHubStub.commit("acme/api", 7, "ana", "add retry loop\n\ndetails", ago(24 * 20))
        GitHubStub.review("acme/api", 7, "bo", "needs a cap on retries", ago(48))
        GitHubStub.comment("acme/api", 7, "ana", "cap added", ago(47))
        val cred = GithubAPIClient.resolveCredential(token, mapOf("github_login" to "ana")).cred
        val lookback = Instant.now().minus(14, ChronoUnit.DAYS).toString()

        val first = GithubAPIClient.pullPullRequest(cred, "acme/api#7", lookback)
        // The pull request was opened 21 days ago and the commit made 20, both before the 14-day
        // lookback, yet they come back with the review and the comment.
        assertEquals(listOf("desc", "commit", "review", "comment"), first.messages.map { it.kind })
        // Only the first line of the commit message is kept.
        assertEquals("add retry loop", first.messages[1].text)

        GitHubStub.comment("acme/api", 7, "bo", "approved", ago(1))
        val next = GithubAPIClient.pullPullRequest(cred, "acme/api#7", first.lastTs)
        // From lastTs only the comment made an hour ago is new; the description, title and body
        // joined by a space, comes first again.
        assertEquals(listOf("Retry uploads Adds backoff", "approved"), next.messages.map { it.text })
        assertEquals(listOf("acme/api#7" to "acme/api#7 Retry uploads"), GithubAPIClient.searchRelatedPrs(cred))
    }
}
