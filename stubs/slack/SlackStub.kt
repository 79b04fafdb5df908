// Stand-in for the Slack Web API (https://slack.com/api/<method>), for tests and local runs: the methods
// SlackAPIClient and TopicHistoryClient call — auth.test, conversations.list, conversations.history,
// conversations.replies, search.messages — over users, channels and messages loaded with addUser/addChannel/post.
// Tokens are those the backend stand-in minted for "slack" (stubs.backend.VendorTokens); the token's account
// `slack_user_id` is the caller. Paging is Slack's: `limit` and an opaque `cursor`, `has_more`,
// `response_metadata.next_cursor`; `oldest`/`latest` are exclusive unless `inclusive`.
package stubs.slack

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import stubs.backend.VendorTokens
import stubs.backend.obj
import stubs.backend.serveOnLoopback

object SlackStub {
    private class Channel(val id: String, val name: String, val kind: String, val archived: Boolean)
    private class Message(val channel: String, val ts: String, val user: String, val text: String, val threadTs: String?)

    private var baseUrl: String? = null
    private val users = LinkedHashMap<String, String>()
    private val channels = LinkedHashMap<String, Channel>()
    private val messages = ArrayList<Message>()
    private var lastMicros = 0L

    /** Starts the server once per JVM; its base URL, for `threadpool.slack.url`. */
    @Synchronized
    fun start(): String = baseUrl ?: serveOnLoopback("slack", "/api/") { serve(it) }.also { baseUrl = it }

    @Synchronized
    fun addUser(id: String, name: String) {
        users[id] = name
    }

    /** [kind]: channel, group (private), mpim or im (then [name] is the other user's id). */
    @Synchronized
    fun addChannel(id: String, name: String, kind: String = "channel", archived: Boolean = false) {
        channels[id] = Channel(id, name, kind, archived)
    }

    /** Posts [text] as [user] (a reply when [threadTs] is given); [ts] defaults to now. Returns the message's ts. */
    @Synchronized
    fun post(channel: String, user: String, text: String, ts: String? = null, threadTs: String? = null): String {
        val at = ts ?: run {
            lastMicros = maxOf(System.currentTimeMillis() * 1000, lastMicros + 1)
            "%d.%06d".format(lastMicros / 1_000_000, lastMicros % 1_000_000)
        }
        messages += Message(channel, at, user, text, threadTs)
        return at
    }

    private fun teamUrl(): String = "${baseUrl ?: ""}/"

    private fun serve(ex: HttpExchange) {
        val answer = try {
            // Arguments are read only from the URL query and the token only from the Authorization
            // header, whereas Slack also takes both from a form-encoded POST body.
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) {
                when {
                    token.isNullOrEmpty() -> fail("not_authed")
                    !VendorTokens.valid("slack", token) -> fail("invalid_auth")
                    else -> method(ex.requestURI.path.removePrefix("/api/"), query, VendorTokens.account("slack", token).orEmpty())
                }
            }
        } catch (e: SlackError) {
            fail(e.message ?: "error")
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private class SlackError(error: String) : Exception(error)

    private fun fail(error: String) = obj("ok" to false, "error" to error)

    private fun method(name: String, q: Map<String, String>, account: Map<String, Any?>): JsonObject = when (name) {
        "auth.test" -> {
            val self = account["slack_user_id"]?.toString()
            obj("ok" to true, "url" to teamUrl(), "team" to account["team"], "user_id" to self, "user" to (users[self] ?: self))
        }
        "conversations.list" -> {
            val types = (q["types"] ?: "public_channel").split(',').map {
                mapOf("public_channel" to "channel", "private_channel" to "group")[it] ?: it
            }
            val rows = channels.values.filter { it.kind in types && !(q["exclude_archived"] == "true" && it.archived) }
            val (slice, next) = page(rows, q)
            obj("ok" to true, "channels" to slice.map { channelJson(it) }, "response_metadata" to obj("next_cursor" to next))
        }
        "conversations.history" -> {
            val channel = channelOf(q)
            val rows = messages
                .filter { it.channel == channel.id && (it.threadTs == null || it.threadTs == it.ts) && inWindow(it.ts, q) }
                .sortedByDescending { it.ts.toDouble() }
            val (slice, next) = page(rows, q)
            obj("ok" to true, "messages" to slice.map { messageJson(it) }, "has_more" to next.isNotEmpty(),
                "response_metadata" to obj("next_cursor" to next))
        }
        "conversations.replies" -> {
            val channel = channelOf(q)
            val ts = q["ts"] ?: throw SlackError("invalid_arguments")
            val parent = messages.firstOrNull { it.channel == channel.id && it.ts == ts } ?: throw SlackError("thread_not_found")
            val rows = listOf(parent) + messages
                .filter { it.channel == channel.id && it.threadTs == ts && it.ts != ts && inWindow(it.ts, q) }
                .sortedBy { it.ts.toDouble() }
            val (slice, next) = page(rows, q)
            obj("ok" to true, "messages" to slice.map { messageJson(it) }, "has_more" to next.isNotEmpty(),
                "response_metadata" to obj("next_cursor" to next))
        }
        "search.messages" -> search(q, account["slack_user_id"]?.toString())
        else -> throw SlackError("unknown_method")
    }

    // Query terms: words (all must appear), in:#channel, from:@name|<@U..>|me, before:/after: (unix seconds or
    // YYYY-MM-DD), is:dm, mentions:me.
    private fun search(q: Map<String, String>, self: String?): JsonObject {
        val query = q["query"]?.trim().orEmpty().ifEmpty { throw SlackError("no_query") }
        var rows = messages.toList()
        // Unlike Slack's word search, a plain term here matches any substring of the text,
        // ignoring case. Quotes do not mark phrases: a quoted phrase is split at its spaces, and
        // the quote characters stay part of the terms.
        for (term in query.split(Regex("\\s+"))) {
            val key = term.substringBefore(':', "").lowercase()
            val value = term.substringAfter(':').trim('<', '>', '#', '@')
            rows = when (key) {
                "in" -> rows.filter { m -> channels[m.channel]?.let { it.name == value || it.id == value.substringBefore('|') } == true }
                "from" -> rows.filter { it.user == (if (value == "me") self else value.substringBefore('|')) || users[it.user] == value }
                "before" -> rows.filter { it.ts.toDouble() < day(value) }
                "after" -> rows.filter { it.ts.toDouble() >= day(value) + if (value.contains('-')) 86_400 else 0 }
                "is" -> if (value == "dm") rows.filter { channels[it.channel]?.kind == "im" } else rows
                "mentions" -> rows.filter { it.text.contains("<@${if (value == "me") self else value}>") }
                else -> rows.filter { it.text.contains(term, ignoreCase = true) }
            }
        }
        // Slack's page, sort and sort_dir arguments are ignored here. Matches always come newest
        // first, and the answer always reports a single page, whereas Slack sorts by score by
        // default and pages through the results.
        val count = (q["count"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val matches = rows.sortedByDescending { it.ts.toDouble() }.take(count).map { m ->
            val c = channels[m.channel]
            obj("type" to "message", "channel" to obj("id" to m.channel, "name" to c?.name), "user" to m.user,
                "username" to users[m.user], "ts" to m.ts, "text" to m.text,
                "permalink" to "${teamUrl()}archives/${m.channel}/p${m.ts.replace(".", "")}")
        }
        return obj("ok" to true, "query" to query, "messages" to obj("total" to rows.size, "matches" to matches,
            "paging" to obj("count" to count, "total" to rows.size, "page" to 1, "pages" to 1)))
    }

    private fun day(value: String): Double =
        value.toDoubleOrNull() ?: (java.time.LocalDate.parse(value).toEpochDay() * 86_400).toDouble()

    private fun channelOf(q: Map<String, String>): Channel =
        channels[q["channel"] ?: throw SlackError("channel_not_found")] ?: throw SlackError("channel_not_found")

    private fun inWindow(ts: String, q: Map<String, String>): Boolean {
        val t = ts.toDouble()
        val inclusive = q["inclusive"] == "true" || q["inclusive"] == "1"
        val oldest = q["oldest"]?.toDoubleOrNull()
        val latest = q["latest"]?.toDoubleOrNull()
        return (oldest == null || t > oldest || (inclusive && t == oldest)) &&
            (latest == null || t < latest || (inclusive && t == latest))
    }

    // An opaque cursor holding the next offset; "" when the list is done.
    private fun <T> page(rows: List<T>, q: Map<String, String>): Pair<List<T>, String> {
        val from = q["cursor"]?.takeIf { it.isNotEmpty() }?.let {
            String(Base64.getDecoder().decode(it)).removePrefix("next:").toIntOrNull() ?: throw SlackError("invalid_cursor")
        } ?: 0
        val limit = (q["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 999)
        val slice = rows.drop(from).take(limit)
        val next = if (from + limit < rows.size) Base64.getEncoder().encodeToString("next:${from + limit}".toByteArray()) else ""
        return slice to next
    }

    private fun channelJson(c: Channel) = obj(
        "id" to c.id, "name" to c.name.takeIf { c.kind != "im" }, "user" to c.name.takeIf { c.kind == "im" },
        "is_channel" to (c.kind == "channel"), "is_group" to (c.kind == "group"), "is_im" to (c.kind == "im"),
        "is_mpim" to (c.kind == "mpim"), "is_private" to (c.kind != "channel"), "is_archived" to c.archived,
    )

    private fun messageJson(m: Message): JsonObject {
        val replies = messages.filter { it.channel == m.channel && it.threadTs == m.ts && it.ts != m.ts }
        return obj(
            "type" to "message", "user" to m.user, "text" to m.text, "ts" to m.ts,
            "thread_ts" to (m.threadTs ?: m.ts.takeIf { replies.isNotEmpty() }),
            "reply_count" to replies.size.takeIf { it > 0 },
            "latest_reply" to replies.maxByOrNull { it.ts.toDouble() }?.ts,
            "user_profile" to users[m.user]?.let { obj("real_name" to it, "display_name" to it) },
        )
    }
}
