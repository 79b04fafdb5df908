/*
 * Recognizes email platforms, ignoring letter case, and names their source; null or unknown
 * platforms count as gmail.
 */
package ai.pellevio.threadpool.google

object EmailKind {
    const val TYPE = "email"

    /**
     * Only "email", "gmail" and "imap" count as email; null is treated as empty and gives false.
     */
    fun isEmail(platform: String?): Boolean {
        return when ((platform ?: "").lowercase()) {
            "email", "gmail", "imap" -> true
            else -> false
        }
    }

    fun source(platform: String?): String =
        when ((platform ?: "").lowercase()) {
            "imap" -> "imap"
            else -> "gmail"
        }
}
