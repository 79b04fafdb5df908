/*
 * Holds a requested wake time, if any, together with the server's current time.
 */
package ai.pellevio.threadpool.api

data class WakeStatus(
    val requestedAt: String?,
    val serverTime: String,
)
