package ai.pellevio.threadpool

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import stubs.backend.VendorTokens
import stubs.googlesignin.GoogleSignIn
import stubs.slack.SlackStub

/**
 * The start (README "Start"): the stand-ins on 127.0.0.1, MainActivity under Robolectric, a sign-in typed
 * into the screen (`-Dstart.email=…`, default demo@example.com; the one-time code is printed by the backend
 * stand-in), a first space, a small Slack workspace connected through the OAuth deep link and synced, and a
 * screenshot of the feed in target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class StartTest {
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Outer rule, so the activity is destroyed after the Compose rule ends.
     */
    @get:Rule(order = 0) val screen = ScreenDriver(rule)

    @Test
    fun start() {
        val email = System.getProperty("start.email") ?: "demo@example.com"
        GoogleSignIn.account = email
        GoogleSignIn.issuer = BackendStub::mintGoogleIdToken
        // Seeded before launch so the first sync finds the channel and its message.
        SlackStub.addUser("U300", "Ana")
        SlackStub.addChannel("C300", "launch")
        SlackStub.post("C300", "U300", "The launch is blocked until the billing migration lands")

        screen.launch().signIn(email)
        screen.waitFor("Signed in as $email")
        screen.tap("Settings")
        screen.type("New space", "Demo")
        screen.tap("Create space")
        // Space creation has finished once the encryption status reads ready.
        screen.waitFor("E2EE ready")
        for (tab in listOf("Demo", "Feed", "Topics", "People", "Ask", "Meeting", "Integrations", "Settings")) {
            assertTrue(tab, screen.shows(tab))
        }

        // Slack: the app opens the vendor's consent page; the user approves and the browser hands back the deep link.
        screen.tap("Integrations")
        screen.tap("Connect")
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The consent page opens asynchronously; peek leaves it queued for the next line.
        screen.waitUntil("the consent page opening") { app.peekNextStartedActivity() != null }
        // Takes the started intent off the queue.
        val consent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, consent.action)
        // Approves as Slack user U301, not the poster U300, and returns the deep-link callback
        // URL.
        val callback = VendorTokens.approve(consent.dataString!!, mapOf("slack_user_id" to "U301", "team" to "Demo"))
        screen.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        // Read from the view model because the connected state is not a single on-screen text.
        screen.waitUntil("Slack connected") { screen.viewModel.integrations.value.any { it.id == "slack" && it.connected } }
        screen.waitFor("launch (channel)")
        screen.tap("Save channels")
        screen.tap("Sync")
        screen.waitUntil("the Slack sync", 60_000) { !screen.viewModel.slackSyncing.value }
        // The sync message becomes the failure text if the sync failed.
        assertFalse(screen.viewModel.slackSyncMessage.value, screen.viewModel.slackSyncFailed.value)
        screen.tap("Feed")
        // Substring match, since the feed item holds more than this phrase.
        screen.waitFor("billing migration", substring = true, timeoutMs = 60_000)
        println("start: screenshot in ${screen.screenshot("start.png").absolutePath}")
    }
}
