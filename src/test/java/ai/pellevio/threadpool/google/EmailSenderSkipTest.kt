/*
 * Mails the same newsletter sender into a TestMailbox and syncs through ImapIngestService three
 * times. It then checks that EmailSenderSkipStore lists the sender with three strikes and skipped,
 * and that a fourth sync reports nothing new. After removeSkip the sender is listed as exempt and
 * its next mail is written.
 */
package ai.pellevio.threadpool.google

import ai.pellevio.threadpool.imap.TestMailbox
import ai.pellevio.threadpool.ingest.ImapIngestService
import ai.pellevio.threadpool.ingest.IngestFixture
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailSenderSkipTest {
    private val box = TestMailbox("pat@mail.example", "app-pass-2")

    @After
    fun stop() = box.stop()

    @Test
    fun aSenderJudgedNoiseInThreeSyncsIsSkippedUntilRemoved() = runBlocking {
        val f = IngestFixture("sender-skip@example.com")
        var n = 0
        fun mailAndSync(body: String): String {
            // n numbers each mail so ids and subjects differ and dates it 10−n hours ago, e.g. 9
            // hours for the first and 6 for the fourth, so each mail is newer than the last.
            n++
            box.put("deal$n@shop.example", "Shop News <news@shop.example>", "Weekly deals $n", body, Instant.now().minusSeconds(3600L * (10 - n)))
            // Each sync gets a fresh empty map and a no-op trailing lambda, and its returned text
            // is what the assertions read.
            return runBlocking { ImapIngestService.sync(f.context, f.auth, f.session, f.spaceId, box.settings, box.password, mutableMapOf()) {} }
        }
        repeat(3) { mailAndSync("Big sale on garden chairs. Unsubscribe here.") }
        assertEquals(
            EmailSkipSender("news@shop.example", "Shop News", strikes = 3, skipped = true),
            EmailSenderSkipStore.settingsListed(f.context, f.spaceId).single(),
        )
        assertTrue(mailAndSync("Big sale on tents. Unsubscribe here.").endsWith("nothing new"))

        EmailSenderSkipStore.removeSkip(f.context, f.spaceId, "news@shop.example")
        // Removing the skip keeps the sender listed, now marked exempt.
        assertTrue(EmailSenderSkipStore.settingsListed(f.context, f.spaceId).single().exempt)
        val message = mailAndSync("Your order 1182 ships Tuesday; reply if the address changed.")
        // The sync's returned text also serves as the failure message.
        assertTrue(message, message.contains("wrote"))
    }
}
