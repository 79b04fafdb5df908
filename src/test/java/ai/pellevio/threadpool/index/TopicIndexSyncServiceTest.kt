/*
 * Exercises TopicIndexSyncService against a backend space in two ways. A forced cycle must pull
 * committed topics into the local TopicIndexDatabase, and the periodic loop must keep running when
 * the backend cannot be reached. The first test seeds a local row before syncing so that it can
 * see the cycle overwrite the embedding. It then posts a rollup and syncs again to see which
 * fields the later pull replaces.
 */
package ai.pellevio.threadpool.index

import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.topics.StandInSpace
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicIndexSyncServiceTest {
    @Test
    fun pullsCommittedTopicsAndTheirLaterRollups() {
        val space = StandInSpace("index@example.com")
        val release = space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "participant"))
        space.commit("Team offsite", "Book the venue for the offsite", listOf("Cy" to "participant"))
        val sync = TopicIndexSyncService(space.context)
        val db = TopicIndexDatabase(space.context)
        // A uniform vector that the committed topic's embedding is not expected to equal, so the
        // assertNotEquals below shows that the cycle replaced it.
        val local = DoubleArray(768) { 0.5 }.toList()
        TopicIndexWriter.upsert(db, release, "Release checklist", "Freeze the release branch on Monday", local, emptyList(), null, space.spaceId)
        runBlocking { sync.runCycle(space.auth, space.session, listOf(space.spaceId), force = true) }
        assertEquals(2, sync.indexEntryCount(listOf(space.spaceId)))
        assertNotEquals(local, db.fetchOne(space.spaceId, release)!!.embedding.toList())

        // A one-hot vector at index 7, easy to tell apart from whatever embedding the commit
        // produced.
        val rolled = DoubleArray(768) { if (it == 7) 1.0 else 0.0 }.toList()
        runBlocking {
            ThreadPoolAPIIngest.topicRollup(space.auth, space.session, release, "Release plan", "Freeze on Tuesday", rolled, space.sdk)
            sync.runCycle(space.auth, space.session, listOf(space.spaceId), force = true)
        }
        assertEquals(2, sync.indexEntryCount(listOf(space.spaceId)))
        // The synced row brings the placeholder title; the title written by the ingest stays.
        assertEquals("Release checklist" to rolled, db.fetchOne(space.spaceId, release)!!.let { it.title to it.embedding.toList() })
    }

    @Test
    fun thePeriodicLoopOutlivesACycleWithoutNetwork() {
        val space = StandInSpace("index-offline@example.com")
        DeviceCapabilities.save(space.context, DeviceCapabilities(meetingEnabled = false, backgroundIngestEnabled = true))
        val backend = System.getProperty("threadpool.backend.url")
        // Port 1 on loopback makes every backend call fail while the loop runs.
        System.setProperty("threadpool.backend.url", "http://127.0.0.1:1")
        try {
            val ended = runBlocking {
                // A null result means the two seconds ran out while the loop was still running; an
                // exception from a failed cycle would instead leave runBlocking and fail the test.
                withTimeoutOrNull(2_000) {
                    TopicIndexSyncService(space.context).runPeriodicLoop(space.auth, { space.session }, { listOf(space.spaceId) }, { false })
                }
            }
            assertNull(ended) // still waiting for its next tick
        } finally {
            System.setProperty("threadpool.backend.url", backend)
        }
    }
}
