package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.TopicRow
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.topics.StandInSpace
import android.net.Uri
import kotlinx.coroutines.runBlocking
import stubs.backend.VendorTokens
import stubs.github.GitHubStub
import stubs.google.GoogleStub
import stubs.jira.JiraStub
import stubs.slack.SlackStub

/** A signed-in user with a new space and its key, the app pointed at the backend, Vertex and vendor stand-ins. */
class IngestFixture(email: String) : StandInSpace(email) {
    init {
        // Each vendor client reads its base URL from these properties, so all traffic goes to the
        // stubs.
        System.setProperty("threadpool.slack.url", SlackStub.start())
        System.setProperty("threadpool.github.url", GitHubStub.start())
        System.setProperty("threadpool.jira.url", JiraStub.start())
        System.setProperty("threadpool.google.url", GoogleStub.start())
        // Binds the client to the new space so function calls act on it.
        auth.spaceId = spaceId
    }

    /** Connects [platform] as the app does: OAuth start, the user's consent at the vendor, the callback's finish. */
    fun connect(platform: String, account: Map<String, Any?>): String? = runBlocking {
        val url = IntegrationsService.oauthStartUrl(auth, session, platform, spaceId)
        // approve stands in for the user's consent and returns the callback URL; installation_id
        // may be absent, so only it is passed as nullable.
        val callback = Uri.parse(VendorTokens.approve(url.toString(), account))
        IntegrationsService.finishOAuth(
            context, auth, session, platform, callback.getQueryParameter("code")!!,
            callback.getQueryParameter("state")!!, callback.getQueryParameter("installation_id"), spaceId,
        )
    }

    fun credential(platform: String) = runBlocking {
        // Loaded with the space key sdk, which the stored credential needs.
        OAuthCredentialStore.load(auth, session, platform, sdk)
    }

    /**
     * Every topic, up to 200.
     */
    fun topics(): List<TopicRow> = runBlocking { ThreadPoolAPI.topicCatalog(auth, session, "all", 200).topics }

    companion object {
        /** An ISO instant [days] ago. */
        fun daysAgo(days: Long): String = java.time.Instant.now().minusSeconds(days * 86_400).toString()
    }
}
