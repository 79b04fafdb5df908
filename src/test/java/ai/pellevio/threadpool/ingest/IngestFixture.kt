package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.TopicRow
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.integrations.IntegrationsService
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.backend.BackendStub
import stubs.backend.VendorTokens
import stubs.github.GitHubStub
import stubs.google.GoogleStub
import stubs.jira.JiraStub
import stubs.slack.SlackStub
import stubs.vertex.VertexStub

/** A signed-in user with a new space and its key, the app pointed at the backend, Vertex and vendor stand-ins. */
class IngestFixture(email: String) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val auth = SupabaseAuthClient()
    val session: AuthSession
    val spaceId: String

    init {
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        System.setProperty("threadpool.slack.url", SlackStub.start())
        System.setProperty("threadpool.github.url", GitHubStub.start())
        System.setProperty("threadpool.jira.url", JiraStub.start())
        System.setProperty("threadpool.google.url", GoogleStub.start())
        session = runBlocking { auth.sendOtp(email); auth.verifyOtp(email, BackendStub.lastCode(email)!!) }
        spaceId = runBlocking { ThreadPoolAPI.spaceAction(auth, session, "create", name = "Team").createdId!! }
        auth.spaceId = spaceId
        SpaceKeyStore.loadOrCreateSdk(context, spaceId)
    }

    /** Connects [platform] as the app does: OAuth start, the user's consent at the vendor, the callback's finish. */
    fun connect(platform: String, account: Map<String, Any?>): String? = runBlocking {
        val url = IntegrationsService.oauthStartUrl(auth, session, platform, spaceId)
        val callback = Uri.parse(VendorTokens.approve(url.toString(), account))
        IntegrationsService.finishOAuth(
            context, auth, session, platform, callback.getQueryParameter("code")!!,
            callback.getQueryParameter("state")!!, callback.getQueryParameter("installation_id"), spaceId,
        )
    }

    fun credential(platform: String) = runBlocking {
        OAuthCredentialStore.load(auth, session, platform, SpaceKeyStore.sdk(context, spaceId)!!)
    }

    fun topics(): List<TopicRow> = runBlocking { ThreadPoolAPI.topicCatalog(auth, session, "all", 200).topics }

    companion object {
        /** An ISO instant [days] ago. */
        fun daysAgo(days: Long): String = java.time.Instant.now().minusSeconds(days * 86_400).toString()
    }
}
