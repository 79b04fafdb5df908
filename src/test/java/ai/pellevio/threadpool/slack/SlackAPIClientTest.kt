/*
 * Checks that SlackAPIClient pulls a channel page holding only messages posted after a cursor,
 * including a new reply on a thread whose parent is older than the cursor.
 */
package ai.pellevio.threadpool.slack

import ai.pellevio.threadpool.ingest.SlackChannelRef
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VendorTokens
import stubs.slack.SlackStub

@RunWith(RobolectricTestRunner::class)
class SlackAPIClientTest {
    @Test
    fun channelPageHoldsOnlyWhatCameAfterTheCursorWithNewThreadReplies() = runBlocking {
        System.setProperty("threadpool.slack.url", SlackStub.start())
        // The token is minted for user U1, who is named Ana below.
        val token = VendorTokens.mint("slack", mapOf("slack_user_id" to "U1")).accessToken
        SlackStub.addUser("U1", "Ana")
        SlackStub.addChannel("C1", "release")
        // Posting order: seen, parent, a reply before the cursor, the cursor, a reply after it,
        // then newest.
        val seen = SlackStub.post("C1", "U1", "old news")
        val parent = SlackStub.post("C1", "U1", "shipping 2.4 today?")
        SlackStub.post("C1", "U1", "yes after QA", threadTs = parent)
        val cursor = SlackStub.post("C1", "U1", "last message seen")
        SlackStub.post("C1", "U1", "QA found a crash", threadTs = parent)
        val newest = SlackStub.post("C1", "U1", "release moved to Friday")

        // The page starts from the ts of "last message seen".
        val page = SlackAPIClient.pullChannelPage(token, SlackChannelRef("C1", "release", cursor, true, seen))

        // The cursor message and "yes after QA", posted before it, are excluded. The later reply
        // comes ahead of the newest top-level message.
        assertEquals(listOf("QA found a crash", "release moved to Friday"), page.messages.map { it.text })
        assertEquals(parent, page.messages[0].threadTs)
        assertEquals("Ana", page.messages[1].name)
        // lastTs must be the newest message's ts, and no further page is expected.
        assertEquals(newest, page.lastTs)
        assertFalse(page.hasMore)
    }
}
