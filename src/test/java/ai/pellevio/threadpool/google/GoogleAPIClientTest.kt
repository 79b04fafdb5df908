/*
 * Seeds GoogleStub with a two-message thread, an old mail and a spam mail, then checks
 * GoogleAPIClient. listGmailThreads returns the recent thread but neither the 20-day-old one nor
 * the SPAM one. pullGmailThread with a 14-day lookback returns both messages with their sender
 * names and the starred flag, and a second pull from lastTs returns only the reply added
 * afterwards.
 */
package ai.pellevio.threadpool.google

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VendorTokens
import stubs.google.GoogleStub

@RunWith(RobolectricTestRunner::class)
class GoogleAPIClientTest {
    private fun ago(hours: Long) = Instant.now().minus(hours, ChronoUnit.HOURS).toString()

    @Test
    fun gmailListsRecentThreadsAndPullsOnlyNewMail() = runBlocking {
        System.setProperty("threadpool.google.url", GoogleStub.start())
        val cred = GoogleAPIClient.credential(VendorTokens.mint("google").accessToken, emptyMap())!!
        // mail returns a pair whose first part is the thread id; passing tid to later mails places
        // them in this thread.
        val (tid, _) = GoogleStub.mail("Bo <bo@acme.io>", "me@acme.io", "Q3 budget", "Can you send the Q3 numbers?", ago(30))
        GoogleStub.mail("me@acme.io", "bo@acme.io", "Re: Q3 budget", "Attached are the numbers.", ago(20), tid, setOf("INBOX", "STARRED"))
        val (old, _) = GoogleStub.mail("Old <old@acme.io>", "me@acme.io", "Offsite", "Venue booked for the offsite.", ago(24 * 20))
        val (spam, _) = GoogleStub.mail("Spam <x@spam.io>", "me@acme.io", "Win", "You have won a prize today!", ago(2), labels = setOf("SPAM"))

        val listed = GoogleAPIClient.listGmailThreads(cred).map { it.first }
        assertTrue("gmail:$tid" in listed && "gmail:$old" !in listed && "gmail:$spam" !in listed)
        val first = GoogleAPIClient.pullGmailThread(cred, "gmail:$tid", Instant.now().minus(14, ChronoUnit.DAYS).toString())
        assertEquals("Q3 budget", first.title)
        assertEquals(listOf("Bo" to "bo@acme.io", null to "me@acme.io"), first.messages.map { it.name to it.user })
        // The reply's STARRED label is enough to mark the whole thread starred.
        assertTrue(first.starred)

        GoogleStub.mail("Bo <bo@acme.io>", "me@acme.io", "Re: Q3 budget", "Thanks, looks right to me.", ago(1), tid)
        val next = GoogleAPIClient.pullGmailThread(cred, "gmail:$tid", first.lastTs)
        assertEquals(listOf("Thanks, looks right to me."), next.messages.map { it.text })
    }
}
