/*
 * Commits three topics with different roles into one space, loads the feed through
 * TopicFeedService and checks that bucketFeedItems sorts the decrypted titles into the needsMe,
 * blockingMe and participated buckets. It then loads again with a second space the user is not in,
 * and checks that the call fails while the auth client stays on the first space.
 */
package ai.pellevio.threadpool.feed

import ai.pellevio.threadpool.topics.StandInSpace
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicFeedServiceTest {
    @Test
    fun feedBucketsTheDecryptedFollowedTopics() {
        val space = StandInSpace("feed@example.com")
        // The topic tagged needs_me is expected in needsMe, the one tagged blocking_me in
        // blockingMe with Bo as its person, and the untagged one in participated.
        space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "blocking"), "needs_me")
        space.commit("Vendor contract", "Legal still has to sign the vendor contract", listOf("Bo" to "blocked_by"), "blocking_me")
        space.commit("Team offsite", "Book the venue for the offsite", listOf("Cy" to "participant"))
        val buckets = bucketFeedItems(runBlocking { TopicFeedService.load(space.context, space.auth, space.session, listOf(space.spaceId)) })
        assertEquals(listOf("Release checklist"), buckets.needsMe.map { it.title })
        assertEquals(listOf("Vendor contract" to "Bo"), buckets.blockingMe.map { it.title to it.personName })
        assertEquals(listOf("Team offsite"), buckets.participated.map { it.title })

        // A space that fails (here one the user is not in) still leaves the client on the first space.
        assertTrue(runCatching { runBlocking { TopicFeedService.load(space.context, space.auth, space.session, listOf(space.spaceId, "no-such-space")) } }.isFailure)
        assertEquals(space.spaceId, space.auth.spaceId)
    }
}
