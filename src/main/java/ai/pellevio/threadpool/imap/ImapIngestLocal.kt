/*
 * Each call runs blocking IMAP work on the IO dispatcher with its own ImapClient, connecting first
 * and disconnecting in a finally block even when a step throws. Discovery searches the last
 * SEARCH_DAYS days for at most MAX_THREADS headers and groups them with ImapThreading. Each group
 * becomes a place with an id, a normalized subject and message UIDs. pullThread takes such UIDs,
 * fetches the messages oldest first, drops repeated quoted text and builds a GithubPullPage whose
 * lastTs is the newest of the cursor and the valid message dates.
 */
package ai.pellevio.threadpool.imap

import ai.pellevio.threadpool.api.ChannelActiveTopic
import ai.pellevio.threadpool.api.SlackDraftMessage
import ai.pellevio.threadpool.google.EmailQuoteStrip
import ai.pellevio.threadpool.ingest.GithubPullPage
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImapIngestLocal {
    const val MAX_THREADS = 150
    const val SEARCH_DAYS = 14

    suspend fun testConnection(settings: ImapConnectionSettings, password: String) {
        withContext(Dispatchers.IO) {
            val client = ImapClient(settings, password)
            try {
                client.connect()
            } finally {
                client.disconnect()
            }
        }
    }

    suspend fun discoverPlaces(settings: ImapConnectionSettings, password: String): List<DiscoveredPlace> {
        return withContext(Dispatchers.IO) {
            val client = ImapClient(settings, password)
            try {
                client.connect()
                val since = Date.from(Instant.now().minus(SEARCH_DAYS.toLong(), ChronoUnit.DAYS))
                val headers = client.discoverThreadHeaders(since, MAX_THREADS)
                // The name uses the first message's subject after normalizing, and falls back to
                // the root when that subject is null or the group is empty.
                ImapThreading.group(headers).map { (root, messages) ->
                    DiscoveredPlace(
                        id = ImapThreading.placeId(root),
                        name = messages.map { it.subject }.firstOrNull()?.let { EmailQuoteStrip.normalizeSubject(it) } ?: root,
                        uids = messages.map { it.uid },
                    )
                }
            } finally {
                client.disconnect()
            }
        }
    }

    suspend fun pullThread(
        settings: ImapConnectionSettings,
        password: String,
        placeId: String,
        uids: List<Int>,
        oldest: String,
        selfEmail: String,
        activeTopics: List<ChannelActiveTopic>,
    ): GithubPullPage {
        return withContext(Dispatchers.IO) {
            val client = ImapClient(settings, password)
            try {
                client.connect()
                // Sorting oldest first makes the shared seen set meet earlier messages first and
                // makes the last flagged message the newest.
                val fetched = client.fetchThread(uids).sortedBy { it.date.time }
                // A non-ISO cursor means a full pull, and so does a cursor within a day of the
                // window start. For example, with SEARCH_DAYS 14, a cursor 13.5 days old is a full
                // pull.
                val isIncremental = isIsoTimestamp(oldest) && !isFloor(oldest)
                val seen = mutableSetOf<String>()
                val messages = mutableListOf<SlackDraftMessage>()

                fetched.forEach { message ->
                    val ts = isoString(message.date)
                    // A message dated at or before the cursor is already ingested.
                    if (isIncremental && ts != null && ts <= oldest) return@forEach
                    val (name, addr) = EmailQuoteStrip.parseFrom(message.from)
                    // Every body goes through uniqueNewContent with the same seen set, and a
                    // message whose result is empty adds nothing.
                    val cleanContent = EmailQuoteStrip.uniqueNewContent(message.bodyText, seen)
                    if (cleanContent.isEmpty()) return@forEach
                    messages += SlackDraftMessage(
                        user = addr,
                        name = name,
                        text = cleanContent,
                        ts = ts,
                        kind = "message",
                    )
                }

                // Only a leading imap: prefix is removed, and the rest becomes the mid: url.
                val rootMessageId = placeId.removePrefix("imap:")
                val starredThread = fetched.any { it.flagged }
                // starredAt is the date of the newest flagged message that has a valid date, or
                // null when none has one.
                val starredAt = if (starredThread) {
                    fetched.filter { it.flagged }.mapNotNull { isoString(it.date) }.lastOrNull()
                } else {
                    null
                }
                // The star event is added only on full pulls, so incremental pulls report starring
                // through starred and starredAt alone.
                if (starredThread && !isIncremental) {
                    messages += SlackDraftMessage(
                        user = selfEmail,
                        name = selfEmail,
                        text = "Starred this thread",
                        ts = starredAt,
                        kind = "star",
                    )
                }
                // A message with no valid date counts as the cursor in lastTs, and an unparseable
                // cursor ranks below every real date.
                GithubPullPage(
                    status = "ok",
                    placeId = placeId,
                    title = fetched.firstOrNull()?.subject?.let { EmailQuoteStrip.normalizeSubject(it) } ?: placeId,
                    url = "mid:${rootMessageId}",
                    messages = messages,
                    activeTopics = activeTopics,
                    lastTs = maxIso(listOf(oldest) + fetched.map { isoString(it.date) ?: oldest }),
                    selfLogin = selfEmail,
                    selfName = selfEmail,
                    starred = starredThread,
                    starredAt = starredAt,
                )
            } finally {
                client.disconnect()
            }
        }
    }

    private fun isFloor(ts: String): Boolean {
        val parsed = runCatching { Instant.parse(ts) }.getOrNull() ?: return false
        val floor = Instant.now().minus(SEARCH_DAYS.toLong(), ChronoUnit.DAYS)
        // 86,400,000 ms is one day, and the difference is checked in either direction.
        return abs(parsed.toEpochMilli() - floor.toEpochMilli()) < 86_400_000L
    }

    private fun isIsoTimestamp(ts: String): Boolean = runCatching { Instant.parse(ts) }.isSuccess

    /**
     * Zero or negative epoch times count as missing, and Instant.toString gives a UTC ISO-8601
     * string.
     */
    private fun isoString(date: Date): String? = if (date.time == 0L || date.time < 0L) null else date.time.let(Instant::ofEpochMilli).toString()

    /**
     * Unparseable values rank as Long.MIN_VALUE. If all values are unparseable, the first one wins
     * the tie, and an empty list yields the current time.
     */
    private fun maxIso(values: List<String>): String =
        values.maxByOrNull { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(Long.MIN_VALUE) }
            ?: values.lastOrNull()
            ?: Instant.now().toString()

    data class DiscoveredPlace(
        val id: String,
        val name: String?,
        val uids: List<Int>,
    )
}
