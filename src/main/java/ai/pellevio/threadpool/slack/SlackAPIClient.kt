/*
 * Reads a Slack workspace through the Web API with plain GET requests. listAvailableChannels pages
 * conversations.list into a name-sorted picker list. pullChannelPage reads one
 * conversations.history page, adds the new replies of its threads, and returns a SlackPullPage.
 * Every request goes through slackGet, which joins the threadpool.slack.url system property with
 * the method name, sends the token as a Bearer header and turns an unreadable body into ok=false
 * with an http_<status> error. The object keeps no state between calls: paging state travels in
 * the cursor argument and in the returned page.
 */
package ai.pellevio.threadpool.slack

import ai.pellevio.threadpool.api.SlackDraftMessage
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.ingest.SlackChannelRef
import ai.pellevio.threadpool.ingest.SlackPullPage
import ai.pellevio.threadpool.integrations.SlackChannelPick
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONObject

/** Slack Web API: channel list, channel history pages and thread replies. */
object SlackAPIClient {
    private const val PAGE_LIMIT = 200
    /**
     * Caps listAvailableChannels at 20 requests, so at most 20 × 200 = 4,000 channel entries are
     * read even if Slack keeps returning a cursor.
     */
    private const val MAX_LIST_PAGES = 20
    // Threads started this far before the cursor are still read for new replies.
    private const val THREAD_LOOKBACK_SECONDS = 14 * 86_400L

    /** One message as Slack returns it in conversations.history / conversations.replies. */
    data class SlackMessage(
        val user: String?,
        val name: String?,
        val text: String,
        val ts: String?,
        val threadTs: String?,
        val subtype: String?,
        val replyCount: Int,
        val latestReply: String?,
    )

    /**
     * Pages through public and private channels, group DMs and DMs, leaving out archived ones,
     * until Slack stops returning a cursor or the page cap is reached.
     */
    suspend fun listAvailableChannels(accessToken: String): List<SlackChannelPick> {
        val out = ArrayList<SlackChannelPick>()
        var cursor: String? = null
        var page = 0
        do {
            val json = slackGet(
                accessToken, "conversations.list",
                mapOf(
                    "types" to "public_channel,private_channel,mpim,im",
                    "exclude_archived" to "true",
                    "limit" to "$PAGE_LIMIT",
                ) + (cursor?.let { mapOf("cursor" to it) } ?: emptyMap()),
            )
            // Slack reports failure as ok=false in the body, and slackGet gives HTTP failures the
            // same shape, so this one check covers both; the throw drops the channels gathered
            // from earlier pages.
            if (!json.optBoolean("ok")) throw AuthException(json.optString("error", "Slack API error"))
            val arr = json.optJSONArray("channels")
            // A missing channels array counts as zero length, so arr!! below only runs when the
            // array exists.
            for (i in 0 until (arr?.length() ?: 0)) {
                val c = arr!!.optJSONObject(i) ?: continue
                val id = c.optString("id")
                if (id.isEmpty()) continue
                // When a conversation carries more than one flag, the first match wins, in the
                // order im, mpim, private.
                val kind = when {
                    c.optBoolean("is_im") -> "im"
                    c.optBoolean("is_mpim") -> "mpim"
                    c.optBoolean("is_private") -> "group"
                    else -> "channel"
                }
                // A DM has no name, so the other user's ID becomes its label; an entry with
                // neither gets an empty label.
                out += SlackChannelPick(id, c.optString("name").ifEmpty { c.optString("user") }, kind)
            }
            cursor = nextCursor(json)
            page += 1
        } while (cursor != null && page < MAX_LIST_PAGES)
        /**
         * Sorted by name without regard to case, after all pages are read.
         */
        return out.sortedWith(SlackAPIClientListAvailableChannelsByNameComparator())
    }

    /**
     * Pulls one page of [channel]'s history newer than its cursor (its `lastTs` once backfilled,
     * else its `oldest`), with the new replies of each thread on the page, oldest first. Threads
     * started up to THREAD_LOOKBACK_SECONDS before the cursor are listed too, for their new replies.
     * [cursor] is the `nextCursor` of the previous page.
     */
    suspend fun pullChannelPage(accessToken: String, channel: SlackChannelRef, cursor: String? = null): SlackPullPage {
        // auth.test runs on every page, so each SlackPullPage carries the token owner's user ID,
        // name and team URL, including on the error path.
        val me = slackGet(accessToken, "auth.test", emptyMap())
        // Uses the stored lastTs once backfill is done and lastTs is not "0", and the channel's
        // oldest bound otherwise; null from slackTs means no lower bound, so the whole history is
        // read.
        val since = slackTs(if (channel.backfillDone && channel.lastTs != "0") channel.lastTs else channel.oldest)
        // The oldest bound is pushed back by the lookback. For example, since 1700000000.000100
        // becomes oldest=1698790400 (1700000000 − 1,209,600), so older thread parents come back
        // and their replies can be checked.
        val history = slackGet(
            accessToken, "conversations.history",
            mapOf("channel" to channel.id, "limit" to "$PAGE_LIMIT") +
                (since?.let { mapOf("oldest" to "${it.toDouble().toLong() - THREAD_LOOKBACK_SECONDS}") } ?: emptyMap()) +
                (cursor?.let { mapOf("cursor" to it) } ?: emptyMap()),
        )
        // If either call fails, the status is the first error (auth.test's takes precedence, with
        // "error" if Slack gave none). The page carries no messages, the unchanged lastTs and
        // backfillDone, and hasMore false.
        if (!me.optBoolean("ok") || !history.optBoolean("ok")) {
            val error = if (!me.optBoolean("ok")) me.optString("error") else history.optString("error")
            return SlackPullPage(
                error.ifEmpty { "error" }, channel.id, channel.name, emptyList(), emptyList(), channel.lastTs,
                false, null, channel.backfillDone, me.optString("user_id"), me.optString("user"), me.optString("url"),
            )
        }
        val pulled = ArrayList<SlackMessage>()
        val arr = history.optJSONArray("messages")
        for (i in 0 until (arr?.length() ?: 0)) {
            val m = parseMessage(arr!!.optJSONObject(i) ?: continue) ?: continue
            // A parent from the lookback window is kept only if it is itself newer than since.
            // With since 1700000000, a parent at 1699999000 is dropped, but its thread is still
            // read below.
            if (since == null || (m.ts?.toDoubleOrNull() ?: 0.0) > since.toDouble()) pulled += m
            // A thread is fetched only when it has replies and its latest_reply is past since, or
            // when there is no since. This avoids a replies call for threads with nothing new.
            if (m.replyCount > 0 && m.ts != null && (since == null || (m.latestReply?.toDoubleOrNull() ?: 0.0) > since.toDouble())) {
                // Each qualifying thread costs at least one conversations.replies request, made in
                // turn while the page is built.
                pulled += pullReplies(accessToken, channel.id, m.ts, since)
            }
        }
        // Blank texts, joins and leaves are dropped. distinctBy keeps the first message for each
        // ts, so a message returned by both history and replies appears once. The result is sorted
        // oldest first by numeric ts.
        val messages = pulled
            .filter { it.text.isNotBlank() && it.subtype != "channel_join" && it.subtype != "channel_leave" }
            .distinctBy { it.ts }
            .sortedWith(SlackAPIClientPullChannelPageByTsComparator())
            .map { SlackDraftMessage(user = it.user, name = it.name, text = it.text, ts = it.ts, kind = "message", threadTs = it.threadTs) }
        val next = nextCursor(history)
        // Paging continues only if has_more is set and a cursor is present; has_more without a
        // next_cursor ends paging.
        val hasMore = history.optBoolean("has_more") && next != null
        // The new lastTs is the numerically largest of the old one and every kept ts. Numbers are
        // compared rather than strings, so "10.1" beats "9.5". Unparsable values count as 0.0.
        val lastTs = (listOf(channel.lastTs) + messages.mapNotNull { it.ts })
            .maxByOrNull { it.toDoubleOrNull() ?: 0.0 } ?: channel.lastTs
        // backfillDone is true once a page comes back with nothing more to read. From then on, the
        // next call starts from lastTs instead of oldest.
        return SlackPullPage(
            status = "ok",
            channel = channel.id,
            channelName = channel.name,
            messages = messages,
            activeTopics = emptyList(),
            lastTs = lastTs,
            hasMore = hasMore,
            nextCursor = if (hasMore) next else null,
            backfillDone = !hasMore,
            selfSlackId = me.optString("user_id"),
            selfSlackName = me.optString("user"),
            teamUrl = me.optString("url"),
        )
    }

    // Replies of one thread newer than [since]; the parent, which Slack always lists first, is left out.
    private fun pullReplies(accessToken: String, channel: String, threadTs: String, since: String?): List<SlackMessage> {
        val out = ArrayList<SlackMessage>()
        var cursor: String? = null
        // Follows the thread's cursor until none is left; unlike listAvailableChannels, there is
        // no page cap.
        do {
            val json = slackGet(
                accessToken, "conversations.replies",
                mapOf("channel" to channel, "ts" to threadTs, "limit" to "$PAGE_LIMIT") +
                    (since?.let { mapOf("oldest" to it) } ?: emptyMap()) +
                    (cursor?.let { mapOf("cursor" to it) } ?: emptyMap()),
            )
            // A failed page ends the loop quietly and returns the replies gathered so far, so one
            // broken thread does not fail the channel page.
            if (!json.optBoolean("ok")) break
            val arr = json.optJSONArray("messages")
            for (i in 0 until (arr?.length() ?: 0)) {
                val m = parseMessage(arr!!.optJSONObject(i) ?: continue) ?: continue
                // The parent is skipped by matching its ts; pullChannelPage decides separately
                // whether to keep it.
                if (m.ts == threadTs) continue
                out += m
            }
            cursor = nextCursor(json)
        } while (cursor != null)
        return out
    }

    /**
     * A message without ts gives null, and both callers skip it. user falls back to bot_id. name
     * tries the profile's real_name, then display_name, then username. Any empty string counts as
     * missing.
     */
    private fun parseMessage(m: JSONObject): SlackMessage? {
        val ts = m.optString("ts").ifEmpty { return null }
        val profile = m.optJSONObject("user_profile")
        return SlackMessage(
            user = m.optString("user").ifEmpty { m.optString("bot_id").ifEmpty { null } },
            name = profile?.optString("real_name")?.ifEmpty { profile.optString("display_name") }?.ifEmpty { null }
                ?: m.optString("username").ifEmpty { null },
            text = m.optString("text"),
            ts = ts,
            threadTs = m.optString("thread_ts").ifEmpty { null },
            subtype = m.optString("subtype").ifEmpty { null },
            replyCount = m.optInt("reply_count", 0),
            latestReply = m.optString("latest_reply").ifEmpty { null },
        )
    }

    // A Slack ts ("1700000000.000100") as is; an ISO instant as epoch seconds; "0" or blank as none.
    private fun slackTs(value: String): String? {
        // Numeric strings pass through unchanged, keeping their fractional part. An ISO-8601
        // instant becomes whole epoch seconds. Anything unparsable gives null, as blank and "0"
        // do.
        if (value.isBlank() || value == "0") return null
        if (value.toDoubleOrNull() != null) return value
        return runCatching { Instant.parse(value).epochSecond.toString() }.getOrNull()
    }

    /**
     * An empty next_cursor is treated as the end of paging.
     */
    private fun nextCursor(json: JSONObject): String? =
        json.optJSONObject("response_metadata")?.optString("next_cursor")?.ifEmpty { null }

    /**
     * A blocking GET with 45-second connect and read timeouts. A connection failure is not caught
     * here and reaches the caller.
     */
    private fun slackGet(token: String, method: String, params: Map<String, String>): JSONObject {
        val base = System.getProperty("threadpool.slack.url", "https://slack.com").trimEnd('/')
        // Keys and values are form-encoded; an empty map gives a URL with no query string.
        val qs = params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val conn = (URL("$base/api/$method${if (qs.isNotEmpty()) "?$qs" else ""}").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 45_000
            readTimeout = 45_000
        }
        return try {
            // A non-2xx body is still parsed, so Slack's own error JSON comes through. Only a body
            // that cannot be read or parsed becomes http_<status>.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            runCatching { JSONObject(stream.bufferedReader().readText()) }
                .getOrElse { JSONObject().put("ok", false).put("error", "http_${conn.responseCode}") }
        } finally {
            // Runs whether or not parsing succeeded.
            conn.disconnect()
        }
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
