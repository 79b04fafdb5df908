/*
 * Turns topic attention codes, follow flags and ISO instants into short UI text, reading the
 * default locale and time zone for times.
 */
package ai.pellevio.threadpool.topics

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TopicFormatting {
    fun attentionLabel(attention: String): String {
        return when (attention) {
            "needs_me" -> "Needs me"
            "blocking_me" -> "Blocking me"
            else -> "Participated"
        }
    }

    /**
     * Following wins over reviveOnActivity, which only matters once a topic is unfollowed.
     */
    fun followingLabel(following: Boolean, reviveOnActivity: Boolean): String = when {
        following -> "Following"
        reviveOnActivity -> "Unfollowed"
        else -> "Stays unfollowed"
    }

    fun formatTopicTime(value: String?): String {
        if (value.isNullOrBlank()) return "—"
        // A value that is not a parseable instant is returned as-is rather than throwing.
        return runCatching {
            DateTimeFormatter
                .ofPattern("MMM d, h:mm a", Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(value))
        }.getOrDefault(value)
    }
}
