/*
 * A flat sender row for display; the store fills skipped from isActiveSkip.
 */
package ai.pellevio.threadpool.google

data class EmailSkipSender(
    val email: String,
    val name: String? = null,
    val strikes: Int = 0,
    val skipped: Boolean = false,
    val exempt: Boolean = false,
)
