/*
 * Builds search strings for Slack, Gmail, GitHub and Jira that look only at items older than a
 * fixed window, plus a clipper for result text. Each builder trims the agent's text and rejects
 * empty input through require. It also rejects filters that would pull in recent items, then
 * appends that service's own boundary or scope. Slack, Gmail and GitHub text also has whitespace
 * runs collapsed to single spaces, while Jira text is only trimmed. A failed check throws
 * IllegalArgumentException with the given message. No state is shared, and the time helpers take
 * `now` so callers can fix the clock.
 */
package ai.pellevio.threadpool.topics

import java.time.Instant

/**
 * Cross-surface history search (14+ days back).
 */
object TopicHistoryQueryBuilders {

    /**
     * The default window of 14 days is 1,209,600 seconds in slackBeforeUnix and 1,209,600,000 ms
     * in historyCutoffIso.
     */
    const val HISTORY_EXCLUDE_DAYS = 14
    const val HISTORY_HITS_PER_SEARCH = 20

    /** Slack queries that only scope to the current user; these need a narrowing term. */
    private val SLACK_BROAD =
        Regex("""^(mentions:me|from:me|is:dm)(\s|$)""", RegexOption.IGNORE_CASE)

    /** ISO timestamp `days` before `now`; items newer than this are left out of history. */
    fun historyCutoffIso(days: Int = HISTORY_EXCLUDE_DAYS, now: Instant = Instant.now()): String =
        Instant.ofEpochMilli(now.toEpochMilli() - days.toLong() * 24L * 60L * 60L * 1000L).toString()

    /** Unix seconds for Slack `before:` boundary. */
    fun slackBeforeUnix(days: Int = HISTORY_EXCLUDE_DAYS, now: Instant = Instant.now()): Long =
        now.epochSecond - days.toLong() * 24L * 60L * 60L

    fun buildSlackHistoryQuery(agentQuery: String, now: Instant = Instant.now()): String {
        val q = agentQuery.trim().replace(Regex("\\s+"), " ")
        require(q.isNotEmpty()) { "Slack search query required" }
        // A query opening with mentions:me, from:me or is:dm passes only if it also holds in:, a
        // hash sign, another from: term, or a ticket or project prefix; any other query passes
        // this check.
        require(!SLACK_BROAD.containsMatchIn(q) || Regex("""(?:\b|(?=#))(in:|#|from:[^m]|ticket|proj-|looplat-|#[0-9]+)""", RegexOption.IGNORE_CASE).containsMatchIn(q)) {
            "Slack query too broad — add channel, ticket key, or person"
        }
        // An explicit before: from the agent wins, so no second boundary is appended.
        if (Regex("""\bbefore:""", RegexOption.IGNORE_CASE).containsMatchIn(q)) return q
        return "$q before:${slackBeforeUnix(HISTORY_EXCLUDE_DAYS, now)}".trim()
    }

    fun buildGmailHistoryQuery(agentQuery: String): String {
        val q = agentQuery.trim().replace(Regex("\\s+"), " ")
        require(q.isNotEmpty()) { "Gmail search query required" }
        // The older_than:14d window is fixed text here, not derived from HISTORY_EXCLUDE_DAYS.
        val base = "-in:spam -in:trash older_than:14d"
        require(!Regex("""\b(newer_than|after):""", RegexOption.IGNORE_CASE).containsMatchIn(q)) {
            "Gmail history search cannot use newer_than/after"
        }
        return if (Regex("""\bolder_than:""", RegexOption.IGNORE_CASE).containsMatchIn(q)) {
            "$q $base".trim()
        } else {
            "$q $base".trim()
        }
    }

    fun buildGithubHistoryQuery(agentQuery: String, login: String): String {
        val q = agentQuery.trim().replace(Regex("\\s+"), " ")
        require(q.isNotEmpty()) { "GitHub search query required" }
        require(!Regex("""\bupdated:>=""", RegexOption.IGNORE_CASE).containsMatchIn(q)) {
            "GitHub history search cannot use updated:>= (14-day window excluded client-side)"
        }
        // Queries naming neither is:pr nor is:issue default to pull requests.
        val scoped =
            if (q.contains("is:pr") || q.contains("is:issue")) q else "is:pr $q"
        return "$scoped involves:$login".trim()
    }

    fun buildJiraHistoryJql(agentText: String, projectKeys: List<String>): String {
        val t = agentText.trim()
        require(t.isNotEmpty()) { "Jira search text required" }
        require(!Regex("""updated\s*>=\s*-14""", RegexOption.IGNORE_CASE).containsMatchIn(t)) {
            "Jira history search cannot use updated >= -14d"
        }
        // Double quotes are stripped from each key before it is quoted, so [AB, C"D] gives "AB",
        // "CD"; an empty list drops the project clause.
        val inList = projectKeys.joinToString(", ") { "\"${it.replace("\"", "")}\"" }
        val scope = if (inList.isEmpty()) "" else "project in ($inList) AND "
        // Parentheses keep an OR in the agent text from escaping the project filter.
        return "${scope}($t) ORDER BY updated DESC"
    }

    fun clipHistory(text: String, max: Int = 240): String {
        val collapsed = text.replace(Regex("\\s+"), " ").trim()
        if (collapsed.length <= max) return collapsed
        val slice = collapsed.take(max)
        // The text is cut back to the last space, so "hello world" at max 8 gives "hello…"; with
        // no space after index 0, the hard cut stays.
        val lastSpace = slice.lastIndexOf(' ')
        return (if (lastSpace > 0) slice.take(lastSpace) else slice) + "…"
    }
}
