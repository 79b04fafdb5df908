/*
 * Holds one sender's skip state within a space; exempt overrides skipped, and updatedAt defaults
 * to the current time in ISO-8601 form.
 */
package ai.pellevio.threadpool.google

import java.time.Instant

data class EmailSenderSkipRecord(
    val email: String,
    val name: String? = null,
    val strikes: Int = 0,
    val skipped: Boolean = false,
    val exempt: Boolean = false,
    val lastReason: String? = null,
    val lastSubject: String? = null,
    val updatedAt: String = Instant.now().toString(),
) {
    val isActiveSkip: Boolean get() = skipped && !exempt
}
