/*
 * An exception whose default message asks for a public IMAP host.
 */
package ai.pellevio.threadpool.imap

class ImapMobileValidationException(
    message: String = "Proton Bridge (127.0.0.1) is desktop-only — use Fastmail, iCloud, or another public IMAP host.",
) : Exception(message)
