/*
 * Turns a raw time string into ISO-8601 text, and falls back to the current time when a value is
 * required.
 */
package ai.pellevio.threadpool.api

import java.time.Instant

internal object SlackTime {
    fun iso(raw: String, required: Boolean): String {
        val text = raw.trim()
        if (text.contains('T') && text.contains('-')) return text
        val seconds = text.substringBefore('.').toDoubleOrNull()
        // E.g. "1700000000.5" keeps 1700000000, passes the cutoff, and prints as whole seconds.
        if (seconds != null && seconds > 1_000_000_000) return Instant.ofEpochSecond(seconds.toLong()).toString()
        return if (required) Instant.now().toString() else text
    }
}
