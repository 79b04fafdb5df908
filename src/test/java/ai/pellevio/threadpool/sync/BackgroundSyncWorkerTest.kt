/*
 * Checks that with no screen running, an index_sync push enqueues unique work, and that the work,
 * once its constraints are met, pulls the committed topic into the local index.
 */
package ai.pellevio.threadpool.sync

import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.push.ThreadPoolMessagingService
import ai.pellevio.threadpool.topics.StandInSpace
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.slack.SlackStub

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncWorkerTest {
    @Test
    fun aPushWithNoAppRunningWakesTheWorkerWhichPullsTheIndex() {
        val space = StandInSpace("worker@example.com")
        // SlackStub's URL is set after StandInSpace has already started BackendStub and
        // VertexStub.
        System.setProperty("threadpool.slack.url", SlackStub.start())
        space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "participant"))
        SessionStore.save(space.context, space.session)
        // The test WorkManager, with a synchronous executor, is installed before the push, so the
        // work the service enqueues lands in it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            space.context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )

        Robolectric.setupService(ThreadPoolMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("kind" to "index_sync")))
        val work = WorkManager.getInstance(space.context)
        // single() requires exactly one work item under the push-wake unique name.
        val id = work.getWorkInfosForUniqueWork(BackgroundSyncScheduler.UNIQUE_PUSH_WAKE).get().single().id
        // Test WorkManager holds constrained work until its constraints are marked met, so this
        // releases it to run.
        WorkManagerTestInitHelper.getTestDriver(space.context)!!.setAllConstraintsMet(id)
        val end = System.currentTimeMillis() + 30_000
        // Polls every 20 ms for up to 30,000 ms until the work reaches a finished state.
        while (!work.getWorkInfoById(id).get()!!.state.isFinished && System.currentTimeMillis() < end) Thread.sleep(20)

        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(id).get()!!.state)
        // Exactly one index entry is expected, the one topic committed above.
        assertEquals(1, TopicIndexSyncService(space.context).indexEntryCount(listOf(space.spaceId)))
    }
}
