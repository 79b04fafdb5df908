/*
 * Carries one fetched IMAP message's headers, flagged state and body text as an immutable value.
 */
package ai.pellevio.threadpool.imap

import java.util.Date

data class ImapFetchedMessage(
    val uid: Int,
    val messageId: String,
    val inReplyTo: String,
    val references: List<String>,
    val subject: String,
    val from: String,
    val date: Date,
    val flagged: Boolean,
    val bodyText: String,
)
