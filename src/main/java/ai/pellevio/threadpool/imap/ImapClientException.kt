/*
 * Message-only exception raised on IMAP TLS, login and search-criteria failures.
 */
package ai.pellevio.threadpool.imap

class ImapClientException(message: String) : Exception(message)
