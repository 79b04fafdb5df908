/*
 * Runs the Slack, GitHub, Jira and Google ingest services against the vendor stubs that
 * IngestFixture starts, from OAuth connect through choosing sources to sync. Most tests save a
 * selection that covers only part of the stub data, sync, and read the topic catalog. That checks
 * that picked sources became topics and unpicked ones did not. A second sync ending in "nothing
 * new" shows the service kept its read position. Other tests make BackendStub fail one request to
 * show that the failed page or issue is pulled again on the next sync, and that the background
 * runner starts only syncs that are due.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.ingest.IngestFixture.Companion.daysAgo
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.slack.SlackAPIClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.github.GitHubStub
import stubs.google.GoogleStub
import stubs.jira.JiraStub
import stubs.slack.SlackStub

@RunWith(RobolectricTestRunner::class)
class VendorIngestTest {
    /**
     * Each sync service returns a summary string, and these tests treat "wrote" in it as topics
     * having been written.
     */
    private fun assertWrote(message: String) = assertTrue(message, message.contains("wrote"))

    @Test
    fun picksSlackChannelsAndSyncsThemIntoTopics() = runBlocking {
        val f = IngestFixture("slack-sync@example.com")
        f.connect("slack", mapOf("slack_user_id" to "U201", "team" to "Acme"))
        SlackStub.addUser("U200", "Ana")
        SlackStub.addChannel("C200", "deploys")
        SlackStub.addChannel("C201", "random")
        SlackStub.post("C200", "U200", "The billing deploy is blocked on the schema migration")
        SlackStub.post("C201", "U200", "Pizza lunch on Friday?")
        val channels = SlackAPIClient.listAvailableChannels(f.credential("slack").accessToken)
        // Only the deploys channel is saved, so the pizza message in random must not reach any
        // topic.
        ThreadPoolAPI.saveSlackChannels(f.auth, f.session, channels.filter { it.name == "deploys" })

        assertWrote(SlackIngestService.sync(f.context, f.auth, f.session, f.spaceId) {})
        val topics = f.topics()
        assertTrue(topics.isNotEmpty() && topics.none { "pizza" in (it.title + it.summary).lowercase() })
        // A second sync with no new posts must report nothing new, which shows the first sync
        // recorded how far it read.
        assertTrue(SlackIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}.endsWith("nothing new"))
    }

    @Test
    fun aSlackPageThatFailsIsPulledAgainOnTheNextSync() = runBlocking {
        val f = IngestFixture("slack-pages@example.com")
        f.connect("slack", mapOf("slack_user_id" to "U211", "team" to "Acme"))
        SlackStub.addUser("U210", "Lea")
        SlackStub.addChannel("C210", "ledger")
        // 201 posts are one more than a page of 200, so the sync has a second page holding a
        // single message.
        repeat(201) { SlackStub.post("C210", "U210", "Ledger import batch $it reconciled") }
        val channels = SlackAPIClient.listAvailableChannels(f.credential("slack").accessToken)
        ThreadPoolAPI.saveSlackChannels(f.auth, f.session, channels.filter { it.name == "ledger" })

        BackendStub.failNext("topic-commit", null) // the first page (the 200 newest messages) fails to commit
        assertWrote(SlackIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}) // the second page
        assertWrote(SlackIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}) // the failed page again
    }

    @Test
    fun picksGitHubReposAndSyncsTheirPullRequests() = runBlocking {
        val f = IngestFixture("github-sync@example.com")
        // Both repos belong to installation 31, the same id that the github connect carries, so
        // both are listed but only payments is saved.
        GitHubStub.addRepo("acme/payments", installationId = 31)
        GitHubStub.addRepo("acme/website", installationId = 31)
        GitHubStub.addPullRequest("acme/payments", 7, "Retry failed webhooks", "Adds retries with backoff", "tess", daysAgo(2), reviewRequested = listOf("mia"))
        GitHubStub.comment("acme/payments", 7, "mia", "Please cap the retries at five", daysAgo(1))
        GitHubStub.addPullRequest("acme/website", 3, "New footer", "Footer links", "mia", daysAgo(1))
        // The connected login mia is the reviewer requested on pull request 7, and the stub data
        // exists before connect.
        f.connect("github", mapOf("github_login" to "mia", "github_name" to "Mia", "github_installation_id" to 31))
        val cred = f.credential("github")
        val repos = GithubAPIClient.listAvailableRepos(cred.accessToken, cred.metadata)
        ThreadPoolAPI.saveGithubRepos(f.auth, f.session, repos.filter { it.fullName == "acme/payments" })

        assertWrote(GitHubIngestService.sync(f.context, f.auth, f.session, f.spaceId) {})
        val topics = f.topics()
        // The website pull request sits in an unpicked repo, so no topic may mention its footer.
        assertTrue(topics.isNotEmpty() && topics.none { "footer" in (it.title + it.summary).lowercase() })
        assertTrue(GitHubIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}.endsWith("nothing new"))
    }

    @Test
    fun picksJiraProjectsAndSyncsTheirIssues() = runBlocking {
        val f = IngestFixture("jira-sync@example.com")
        JiraStub.addPerson("acc-lee", "Lee")
        JiraStub.addPerson("acc-ana", "Ana")
        JiraStub.addProject("cloud-9", "OPS", "Operations")
        JiraStub.addProject("cloud-9", "MKT", "Marketing")
        // OPS-1 has an assignee and a later comment, while MKT-1 lives in the unpicked Marketing
        // project and must stay out of the topics.
        JiraStub.addIssue("cloud-9", "OPS-1", "Rotate the TLS certificates", "They expire next week", "acc-ana", daysAgo(3), assignee = "acc-lee")
        JiraStub.comment("cloud-9", "OPS-1", "acc-lee", "Renewal ordered, waiting on DNS", daysAgo(1))
        JiraStub.addIssue("cloud-9", "MKT-1", "Spring campaign banner", "Draft the banner", "acc-ana", daysAgo(2), assignee = "acc-lee")
        f.connect("jira", mapOf("jira_cloud_id" to "cloud-9", "jira_site" to "https://acme.atlassian.net", "jira_account_id" to "acc-lee", "jira_display_name" to "Lee"))
        val cred = f.credential("jira")
        // listProjects returns a triple whose third element is the project list.
        val projects = JiraAPIClient.listProjects(JiraAPIClient.credential(cred.accessToken, cred.metadata)!!).third
        ThreadPoolAPI.saveJiraProjects(f.auth, f.session, projects.filter { it.key == "OPS" })

        assertWrote(JiraIngestService.sync(f.context, f.auth, f.session, f.spaceId) {})
        val topics = f.topics()
        assertTrue(topics.isNotEmpty() && topics.none { "banner" in (it.title + it.summary).lowercase() })
        assertTrue(JiraIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}.endsWith("nothing new"))
    }

    @Test
    fun aJiraIssueThatFailsToPullDoesNotStopTheSync() = runBlocking {
        val f = IngestFixture("jira-partial@example.com")
        JiraStub.addPerson("acc-kim", "Kim")
        JiraStub.addProject("cloud-8", "SUP", "Support")
        // Two issues in one project, so a failure on one still leaves the other to be written in
        // the same sync.
        JiraStub.addIssue("cloud-8", "SUP-1", "Refund queue stuck", "Refunds wait for hours", "acc-kim", daysAgo(2), assignee = "acc-kim")
        JiraStub.addIssue("cloud-8", "SUP-2", "Password reset mails late", "Reset mails take ten minutes", "acc-kim", daysAgo(1), assignee = "acc-kim")
        f.connect("jira", mapOf("jira_cloud_id" to "cloud-8", "jira_account_id" to "acc-kim", "jira_display_name" to "Kim"))
        val cred = f.credential("jira")
        // Every listed project is saved here, so both SUP issues are in scope.
        ThreadPoolAPI.saveJiraProjects(f.auth, f.session, JiraAPIClient.listProjects(JiraAPIClient.credential(cred.accessToken, cred.metadata)!!).third)

        BackendStub.failNext("jira-ingest", "active-topics") // the first issue
        assertWrote(JiraIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}) // the second issue
        assertWrote(JiraIngestService.sync(f.context, f.auth, f.session, f.spaceId) {}) // the first, pulled again
    }

    @Test
    fun choosesGoogleSourcesAndSyncsGmailChatAndDocs() = runBlocking {
        val f = IngestFixture("google-sync@example.com")
        GoogleStub.mail("Ana <ana@acme.example>", "kim@acme.example", "Budget review", "Can you review the Q3 budget by Friday?", daysAgo(1))
        GoogleStub.addSpace("infra9", "Infra")
        GoogleStub.chat("infra9", "u-bo", "Bo", "The staging cluster is down again", daysAgo(1))
        GoogleStub.addFile("roadmap9", "Roadmap", "document", daysAgo(1))
        GoogleStub.docComment("roadmap9", "bo@acme.example", "Bo", "Should the launch move to June?", daysAgo(1), quoted = "Launch in May")
        f.connect("google", mapOf("email" to "kim@acme.example", "google_email" to "kim@acme.example", "google_name" to "Kim"))
        // Sheets are off, so only Gmail, Chat and Docs are expected in the summary, fed by the
        // mail, chat message and document comment above.
        ThreadPoolAPI.saveGoogleSync(f.auth, f.session, GoogleSyncSources(email = true, docs = true, sheets = false, chat = true))

        val message = GoogleIngestService.syncGoogleAccount(f.context, f.auth, f.session, f.spaceId) {}
        // Each source must appear in the summary as its name followed by a place count and
        // "wrote".
        listOf("Gmail", "Chat", "Docs").forEach { assertTrue(message, Regex("$it: \\d+ places, wrote").containsMatchIn(message)) }
    }

    @Test
    fun aGoogleTopicMergedIntoItsGrayNeighbourKeepsTheMergedSummary() = runBlocking {
        val f = IngestFixture("google-merge@example.com")
        f.connect("google", mapOf("email" to "eve@acme.example", "google_email" to "eve@acme.example", "google_name" to "Eve"))
        // Only chat is on, so the two Billing spaces are the only input to the topics.
        ThreadPoolAPI.saveGoogleSync(f.auth, f.session, GoogleSyncSources(email = false, docs = false, sheets = false, chat = true))
        GoogleStub.addSpace("bill7", "Billing")
        GoogleStub.chat("bill7", "u-bo", "Bo", "Invoice rounding: invoice tax, invoice currency, invoice dates", daysAgo(2))
        // This first sync creates the topic that the later chat messages are matched against.
        GoogleIngestService.syncGoogleAccount(f.context, f.auth, f.session, f.spaceId) {}
        GoogleStub.addSpace("bill8", "Billing two")
        // Cy's slice is a gray neighbour of the first topic and merged into it; Di's slice attaches to it by cosine.
        GoogleStub.chat("bill8", "u-cy", "Cy", "Invoice rounding: invoice emails, invoice pdfs, invoice swapping", daysAgo(1))
        GoogleStub.chat("bill8", "u-di", "Di", "Invoice tax: invoice currency, invoice dates, invoice batch", daysAgo(0))
        GoogleIngestService.syncGoogleAccount(f.context, f.auth, f.session, f.spaceId) {}
        // Payloads are end-to-end encrypted, so summaries are read by decrypting with the
        // fixture's key, and rows that do not decrypt are dropped.
        val summaries = f.topics().mapNotNull { TopicE2EE.decryptRow(it.encryptedPayload, f.sdk)?.summary }
        // "invoice swapping" appears only in Cy's message, so finding it shows that the topic Cy's
        // slice merged into kept the merged summary.
        assertTrue(summaries.toString(), summaries.any { "invoice swapping" in it })
    }

    @Test
    fun backgroundSyncRunsWhatIsDueOnce() = runBlocking {
        val f = IngestFixture("background-sync@example.com")
        f.connect("google", mapOf("email" to "lou@acme.example"))
        ThreadPoolAPI.saveGoogleSync(f.auth, f.session, GoogleSyncSources(email = true, docs = false, sheets = false, chat = false))
        GoogleStub.mail("Rae <rae@acme.example>", "lou@acme.example", "Vendor contract", "The vendor contract renewal needs your signature", daysAgo(1))
        val rows = IntegrationsService.loadRows(f.auth, f.session)
        // The same flags go to both runs, so only what is due can differ between them.
        val idle = BackgroundVendorIngestService.SyncFlags(false, false, false, false, false)

        // On the first run Google is due, and the vendor contract mail becomes at least one topic.
        BackgroundVendorIngestService.runDueSyncs(f.context, f.auth, f.session, f.spaceId, rows, idle)
        val after = f.topics().size
        assertTrue(after > 0)
        GoogleStub.mail("Rae <rae@acme.example>", "lou@acme.example", "Office move", "Movers arrive on Monday at nine", daysAgo(0))
        // The rows are passed again, and the count must not change even though a new mail arrived,
        // so the sync that just ran is not due a second time.
        BackgroundVendorIngestService.runDueSyncs(f.context, f.auth, f.session, f.spaceId, rows, idle)
        assertEquals(after, f.topics().size)
    }
}
