package ai.pellevio.threadpool.auth

/** A failed sign-in or backend call; the message is the server's `error` text where it gave one. */
class AuthException(message: String) : Exception(message)
