/*
 * Runs an in-process GreenMail IMAP server on loopback with one user, and files hand-built MIME
 * messages into that user's INBOX. Port 0 lets the server choose a free port, and settings reads
 * that port back after start so the app's client reaches the right server.
 */
package ai.pellevio.threadpool.imap

import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Flags
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.time.Instant
import java.util.Date
import java.util.Properties

/** A GreenMail IMAP server on loopback with one mailbox; [put] files a message in its INBOX. */
class TestMailbox(val address: String, val password: String) {
    private val mail = GreenMail(ServerSetup(0, "127.0.0.1", "imap")).apply { start() }
    private val user: GreenMailUser = mail.setUser(address, address, password)
    val settings = ImapConnectionSettings("127.0.0.1", mail.imap.port, "none", address, address)

    /** [date] null leaves the Date header out (the server's INTERNALDATE is [received] then). */
    fun put(
        id: String, from: String, subject: String, body: String, received: Instant,
        date: String? = null, inReplyTo: String? = null, flagged: Boolean = false,
    ) {
        val m = object : MimeMessage(Session.getInstance(Properties())) {
            // Without this override, saveChanges would give the message a generated Message-ID;
            // here it keeps the id that other messages name in In-Reply-To.
            override fun updateMessageID() = setHeader("Message-ID", "<$id>")
        }
        m.setFrom(InternetAddress(from))
        m.setRecipients(jakarta.mail.Message.RecipientType.TO, address)
        m.subject = subject
        // Both reply headers name the same parent, so threading works whichever of the two the
        // reader uses.
        inReplyTo?.let { m.setHeader("In-Reply-To", "<$it>"); m.setHeader("References", "<$it>") }
        m.setText(body)
        m.saveChanges()
        // Runs after saveChanges so that any Date header added by that call is removed as well.
        if (date == null) m.removeHeader("Date") else m.setHeader("Date", date)
        val flags = if (flagged) Flags(Flags.Flag.FLAGGED) else Flags()
        // The last argument becomes the server's received date for the message.
        mail.managers.imapHostManager.getInbox(user).appendMessage(m, flags, Date.from(received))
    }

    fun stop() = mail.stop()
}
