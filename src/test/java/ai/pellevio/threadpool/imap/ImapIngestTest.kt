/*
 * Drives IMAP ingest against a loopback mailbox that each test fills through TestMailbox.put. The
 * first test follows the app's setup order: it checks the login, stores the password and settings,
 * records the connection with the backend, and then runs a full sync that writes topics. The other
 * two tests call ImapIngestLocal directly, running discoverPlaces and then pullThread on the
 * single place found. They check the parsed timestamp, body text, title and sender name. JUnit
 * builds a new mailbox for each test, and the After hook stops it so its server does not outlive
 * the test.
 */
package ai.pellevio.threadpool.imap

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.ingest.ImapIngestService
import ai.pellevio.threadpool.ingest.IngestFixture
import ai.pellevio.threadpool.integrations.IntegrationsService
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.KeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ImapIngestTest {
    private val box = TestMailbox("kai@mail.example", "app-pass-1")

    @After
    fun stop() = box.stop()

    /**
     * Truncated to whole seconds because the server's received date has no fractions, so the
     * instant read back can match this one exactly in toString form.
     */
    private fun daysAgo(days: Long): Instant = Instant.now().minus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)

    @Test
    fun setsUpAMailboxAndSyncsIt() = runBlocking {
        KeyStoreStub.install()
        val f = IngestFixture("imap-sync@example.com")
        box.put("c1@partner.example", "Ana <ana@partner.example>", "Contract draft", "Here is the contract draft, please comment on clause 4.", daysAgo(2))
        // The reply names the first message in its reply headers, so the sync below expects both
        // messages to count as one place.
        box.put("c2@mail.example", "Kai <kai@mail.example>", "Re: Contract draft", "Clause 4 needs a liability cap.", daysAgo(1), inReplyTo = "c1@partner.example")

        // A wrong password must fail with an ImapClientException whose message mentions the failed
        // login, and the right password must then pass without throwing.
        val refused = assertThrows(ImapClientException::class.java) { runBlocking { ImapIngestLocal.testConnection(box.settings, "wrong") } }
        assertTrue(refused.message!!.contains("login failed"))
        ImapIngestLocal.testConnection(box.settings, box.password)
        ImapPasswordStore.save(f.context, box.password)
        ImapSettingsStore.save(f.context, box.settings)
        ThreadPoolAPI.saveImapConnect(f.auth, f.session, box.settings)
        assertTrue(IntegrationsService.loadRows(f.auth, f.session).single { it.id == "imap" }.connected)

        // Settings and password are read back from their stores rather than taken from the box, so
        // the sync also proves that both saves kept their values.
        val message = ImapIngestService.sync(
            f.context, f.auth, f.session, f.spaceId,
            ImapSettingsStore.load(f.context)!!, ImapPasswordStore.load(f.context)!!, mutableMapOf(),
        ) {}
        assertTrue(message, message.startsWith("IMAP: 1 places, wrote"))
        assertTrue(f.topics().isNotEmpty())
    }

    @Test
    fun readsTheBodyAfterTheHeadersAndTheServerTimeWithItsZone() = runBlocking {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver")) // the server writes INTERNALDATE as -0700
        try {
            val at = daysAgo(3)
            // The line beginning with '* ' has the shape of an IMAP untagged response inside the
            // body, and the assertion requires it and the text after the blank line to arrive as
            // message text.
            box.put("r1@partner.example", "Ana <ana@partner.example>", "Rollout", "Step one is done.\n* step two: the rollback plan\n\nThanks", at)
            val place = ImapIngestLocal.discoverPlaces(box.settings, box.password).single()
            val page = ImapIngestLocal.pullThread(box.settings, box.password, place.id, place.uids, "0", box.address, emptyList())
            val m = page.messages.single()
            // Equal only if the server time is read with its offset applied and then rendered as
            // the UTC instant.
            assertEquals(at.toString(), m.ts)
            assertTrue(m.text, m.text.startsWith("Step one is done.") && "* step two: the rollback plan" in m.text && "Thanks" in m.text)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aQuotedPrintableReplyKeepsItsHeadersAndItsLines() = runBlocking {
        val line = "The rollback plan covers the billing export, the invoice mailer and the nightly ledger job."
        val quoted = "From: Bob <bob@old.example>\nSubject: Old plan\nDate: Mon, 1 Jan 2024 10:00:00 +0000\n\nFirst draft"
        // The em dash makes the body non-ASCII, and the first line is longer than a
        // quoted-printable line may be, so the text only starts with that line whole if soft
        // breaks are joined again on decode.
        box.put("q1@partner.example", "Ana <ana@partner.example>", "Rollout", "$line\nSee you at 10 — Ana\n\n$quoted", daysAgo(3))
        val place = ImapIngestLocal.discoverPlaces(box.settings, box.password).single()
        val page = ImapIngestLocal.pullThread(box.settings, box.password, place.id, place.uids, "0", box.address, emptyList())
        val m = page.messages.single()
        // Title and name must come from the message's own Subject and From, not from the quoted
        // From and Subject lines inside the body.
        assertEquals("Rollout" to "Ana", page.title to m.name)
        assertTrue(m.text, m.text.startsWith("$line\nSee you at 10"))
    }
}
