package ai.pellevio.threadpool

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendStub
import stubs.github.GitHubStub
import stubs.google.GoogleStub
import stubs.jira.JiraStub
import stubs.keystore.KeyStoreStub
import stubs.slack.SlackStub
import stubs.vertex.VertexStub

/**
 * Drives MainActivity's screen through Compose semantics (type into a labelled field, tap a labelled control,
 * wait for a text), with the app pointed at the stand-ins and WorkManager set up as its startup would.
 */
class ScreenDriver(private val rule: ComposeTestRule) : ExternalResource() {
    init {
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        System.setProperty("threadpool.slack.url", SlackStub.start())
        System.setProperty("threadpool.github.url", GitHubStub.start())
        System.setProperty("threadpool.jira.url", JiraStub.start())
        System.setProperty("threadpool.google.url", GoogleStub.start())
        KeyStoreStub.install()
        // The aar manifests are not merged here, so WorkManager's own startup initializer does not run.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Set only by launch(); after() checks isInitialized for tests that never launch.
     */
    lateinit var activity: ActivityController<MainActivity>

    /**
     * Looked up through the running activity on each read, so it returns the instance the screen
     * itself uses.
     */
    val viewModel: AppViewModel get() = ViewModelProvider(activity.get())[AppViewModel::class.java]

    /**
     * Ends the activity after the test, as leaving the app does (it unregisters the view model from push), and
     * lets its composition wind down, so the next test's screen can get idle. Use as the outer rule.
     */
    override fun after() {
        if (::activity.isInitialized) activity.pause().stop().destroy()
        // Runs whatever the teardown posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launch(): ScreenDriver = apply {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitForIdle()
    }

    /** Hands the running activity an intent, as the system does with a deep link. */
    fun deliver(intent: Intent) {
        activity.newIntent(intent)
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        // Finds the editable field by its label text; replacement clears the old content rather
        // than appending to it.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        rule.waitForIdle()
    }

    fun tap(label: String) {
        // Invokes the node's OnClick action directly, with no touch gesture.
        rule.onNode(hasClickAction() and hasText(label)).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Returns false instead of throwing when nothing matches; without substring the whole text
     * must match.
     */
    fun shows(text: String, substring: Boolean = false): Boolean =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Waits (letting the app's background calls finish and post back) until [done]. */
    fun waitUntil(what: String, timeoutMs: Long = 60_000, done: () -> Boolean) {
        // Wall-clock deadline: with the default 60_000 ms and 20 ms sleeps, that is at most about
        // 3000 rounds, fewer since idling takes time too.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails with the app's status text so a timeout says where the flow stopped.
            check(System.currentTimeMillis() < end) { "$what never happened; status: ${viewModel.status.value}" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 60_000) =
        waitUntil("\"$text\" on the screen", timeoutMs) { shows(text, substring) }

    /** Signs in as a user does: the e-mail, then the one-time code the backend stand-in sent (and printed). */
    fun signIn(email: String) {
        type("E-mail", email)
        tap("Send code")
        // The code field appears only after the send succeeded.
        waitFor("Code")
        type("Code", BackendStub.lastCode(email)!!)
        tap("Sign in")
    }

    /** Draws the window into target/screenshots/[name] (needs @GraphicsMode(NATIVE)). */
    fun screenshot(name: String): File {
        val decor = activity.get().window.decorView
        // Needs a laid-out window; a zero width or height makes createBitmap throw.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // Relative to the working directory; the path always has a parent, so parentFile is
        // non-null.
        val out = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
