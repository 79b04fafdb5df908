/*
 * Decides whether a topic index sync should run, either every two minutes or when a wake request
 * is newer than the last acknowledgement.
 */
package ai.pellevio.threadpool.index

import java.time.Instant
import java.time.OffsetDateTime

object TopicIndexSync {
    const val INTERVAL_MS: Long = 120_000

    fun shouldRunPeriodic(lastRunMs: Long?): Boolean {
        if (lastRunMs == null) return true
        return System.currentTimeMillis() - lastRunMs >= INTERVAL_MS
    }

    fun shouldRunForWake(requestedAt: String?, lastAckMs: Long?): Boolean {
        if (requestedAt.isNullOrEmpty()) return false
        // A timestamp that neither Instant nor OffsetDateTime can parse means no wake run.
        val wakeMs = parseIso(requestedAt) ?: return false
        if (lastAckMs == null) return true
        // Only a strictly later wake triggers a run, so one equal to the last ack does not.
        return wakeMs > lastAckMs
    }

    private fun parseIso(raw: String): Long? {
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching {
                OffsetDateTime.parse(raw).toInstant().toEpochMilli()
            }.getOrNull()
    }
}
