/*
 * Tests the incremental cursor of JiraAPIClient.pullIssue against the Jira stub. A pull returns
 * the description and comments after the given timestamp and reports lastTs. Passing that lastTs
 * back yields only the comments added since. The second test checks that one pull stops at 150
 * comments and that the rest arrive with the next pull.
 */
package ai.pellevio.threadpool.jira

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VendorTokens
import stubs.jira.JiraStub

@RunWith(RobolectricTestRunner::class)
class JiraAPIClientTest {
    private fun ago(hours: Long) = Instant.now().minus(hours, ChronoUnit.HOURS).toString()

    @Test
    fun issuePageAdvancesItsCursorAndThenHoldsOnlyNewComments() = runBlocking {
        // Each test starts the stub and points the client at it through this property before any
        // call.
        System.setProperty("threadpool.jira.url", JiraStub.start())
        val meta = mapOf("jira_cloud_id" to "cloud1", "jira_account_id" to "a1", "jira_projects" to listOf(mapOf("key" to "OPS")))
        val token = VendorTokens.mint("jira", meta).accessToken
        JiraStub.addPerson("a1", "Ana")
        JiraStub.addProject("cloud1", "OPS", "Operations")
        JiraStub.addIssue("cloud1", "OPS-3", "Disk alerts", "Alerts fire at 80%", "a1", ago(30), assignee = "a1")
        JiraStub.comment("cloud1", "OPS-3", "a1", "raising to 90%", ago(20))
        val cred = JiraAPIClient.credential(token, meta)!!
        // Issue ids carry the cloud id as a prefix, and the label joins the key and summary.
        assertEquals(listOf("cloud1:OPS-3" to "OPS-3 Disk alerts"), JiraAPIClient.searchRelatedIssues(cred))

        // Fourteen days back reaches before the 30-hour-old issue, so the first pull includes its
        // description.
        val first = JiraAPIClient.pullIssue(cred, "cloud1:OPS-3", Instant.now().minus(14, ChronoUnit.DAYS).toString())
        assertEquals(listOf("desc", "comment"), first.messages.map { it.kind })
        // lastTs is the newest message's timestamp, here the comment's.
        assertEquals(first.messages[1].ts, first.lastTs)

        JiraStub.comment("cloud1", "OPS-3", "a1", "done in prod", ago(1))
        val next = JiraAPIClient.pullIssue(cred, "cloud1:OPS-3", first.lastTs)
        // The comment from 20 hours ago is not returned again; only the one posted after lastTs
        // is.
        assertEquals(listOf("done in prod"), next.messages.map { it.text.trim() })
    }

    @Test
    fun commentsBeyondOnePullComeWithTheNextPull() = runBlocking {
        System.setProperty("threadpool.jira.url", JiraStub.start())
        val meta = mapOf("jira_cloud_id" to "cloud2", "jira_account_id" to "a1", "jira_projects" to listOf(mapOf("key" to "OPS")))
        val cred = JiraAPIClient.credential(VendorTokens.mint("jira", meta).accessToken, meta)!!
        JiraStub.addPerson("a1", "Ana")
        JiraStub.addProject("cloud2", "OPS", "Operations")
        JiraStub.addIssue("cloud2", "OPS-4", "Flaky deploys", "Deploys fail at random", "a1", ago(200), assignee = "a1")
        // Comment n is posted 160 − n hours ago. That makes run 1 the oldest at 159 hours and run
        // 151 the newest at 9 hours, all after the issue at 200 hours.
        for (n in 1..151) JiraStub.comment("cloud2", "OPS-4", "a1", "run $n", ago(160L - n))

        val first = JiraAPIClient.pullIssue(cred, "cloud2:OPS-4", Instant.now().minus(14, ChronoUnit.DAYS).toString())
        assertEquals(151, first.messages.size) // the description and the first 150 comments
        // Resuming from the 150th comment's timestamp returns only the one comment left.
        val next = JiraAPIClient.pullIssue(cred, "cloud2:OPS-4", first.lastTs)
        assertEquals(listOf("run 151"), next.messages.map { it.text.trim() })
    }
}
