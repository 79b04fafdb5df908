/*
 * Checks that an index_sync push, handed to ThreadPoolMessagingService while the app's screen
 * runs, reaches the live view model and completes an index sync.
 */
package ai.pellevio.threadpool.push

import ai.pellevio.threadpool.ScreenDriver
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.topics.StandInSpace
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadPoolMessagingServiceTest {
    /**
     * ScreenDriver, with order 0, wraps the compose rule, which has order 1 and is the inner rule.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    @get:Rule(order = 0) val screen = ScreenDriver(rule)

    @Test
    fun anIndexSyncPushReachesTheRunningViewModel() {
        val space = StandInSpace("push@example.com")
        space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "participant"))
        // The session is saved before launch so the app starts signed in. The test waits for "E2EE
        // ready" before pushing.
        SessionStore.save(space.context, space.session)
        screen.launch()
        screen.waitFor("E2EE ready")

        // The push carries only a data map with kind index_sync, delivered by calling
        // onMessageReceived directly.
        Robolectric.setupService(ThreadPoolMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("kind" to "index_sync")))
        screen.waitFor("Index sync completed")
        // The view model must record index_sync as the kind of its last wake.
        assertEquals("index_sync", screen.viewModel.lastWakeKind.value)
    }
}
