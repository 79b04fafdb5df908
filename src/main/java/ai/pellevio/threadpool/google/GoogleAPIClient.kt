/*
 * Lists and pulls three kinds of Google place for ingestion: Gmail threads, Chat spaces and Drive
 * files' comments. Each place is keyed by a prefixed id ("gmail:", "gchat:", "gdocs:") that the
 * pull functions strip again. The list functions page through Google's list endpoints with
 * pagedItems. The pull functions fetch one place, keep the items newer than the oldest cursor and
 * return them as SlackDraftMessage rows in a GithubPullPage, whose lastTs is the next cursor.
 * Every request goes through googleGet, which answers null for any non-200 status or unparsable
 * body.
 */
package ai.pellevio.threadpool.google

import ai.pellevio.threadpool.api.SlackDraftMessage
import ai.pellevio.threadpool.ingest.GithubPullPage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Google Workspace REST: Gmail threads, Chat spaces and Drive files (Docs, Sheets, Slides) with their comments. */
object GoogleAPIClient {
    /**
     * Sets the Gmail search window and the Drive modifiedTime bound, and is the reference point
     * that isFloor measures from.
     */
    private const val SEARCH_DAYS = 14
    /**
     * With pageSize 100 a listing holds at most 500 items; later pages are not fetched, and the
     * listing is still reported complete.
     */
    private const val MAX_PAGES = 5

    data class Credential(
        val token: String,
        val sync: GoogleSyncSources,
    )

    /**
     * An empty token yields null, so callers skip Google for this account.
     */
    fun credential(accessToken: String, metadata: Map<String, Any?>): Credential? {
        if (accessToken.isEmpty()) return null
        return Credential(accessToken, GoogleSyncSources.fromCredentialMetadata(metadata))
    }

    // ── Gmail ────────────────────────────────────────────────────

    /** Threads of the last SEARCH_DAYS days, as ("gmail:<threadId>", label). */
    suspend fun listGmailThreads(c: Credential): List<Pair<String, String>> {
        // Gmail search syntax: threads with mail in the last 14 days, leaving out spam and trash.
        val q = "newer_than:${SEARCH_DAYS}d -in:spam -in:trash"
        val out = ArrayList<Pair<String, String>>()
        // Only the items are used, so a page that fails just shortens the list.
        for (t in pagedItems(c.token, "https://gmail.googleapis.com", "/gmail/v1/users/me/threads?q=${enc(q)}&maxResults=100", "threads").first) {
            // Threads without an id are skipped; the label is the snippet's first 80 characters,
            // or the id when the snippet is empty.
            val id = t.optString("id").ifEmpty { continue }
            out += "gmail:$id" to t.optString("snippet").take(80).ifEmpty { id }
        }
        return out
    }

    suspend fun pullGmailThread(c: Credential, placeId: String, oldest: String): GithubPullPage {
        val tid = placeId.removePrefix("gmail:")
        val url = "https://mail.google.com/mail/u/0/#all/$tid"
        // An unreadable thread still gives an "ok" page with no messages and lastTs "0", whereas
        // Chat and Docs answer null.
        val thread = googleGet(c.token, "https://gmail.googleapis.com", "/gmail/v1/users/me/threads/${enc(tid)}?format=full")
            ?: return GithubPullPage("ok", placeId, placeId, url, emptyList(), emptyList(), "0", "", "")
        // A cursor within a day of the default lookback counts as no cursor, so the whole thread
        // is taken on a first pull.
        val incremental = isIsoTimestamp(oldest) && !isFloor(oldest)
        val rows = thread.optJSONArray("messages") ?: JSONArray()
        // One set for the whole thread, handed to every uniqueNewContent call, so each message is
        // judged against the ones before it.
        val seen = mutableSetOf<String>()
        val messages = ArrayList<SlackDraftMessage>()
        var subject: String? = null
        var starredAt: String? = null
        val times = ArrayList<String>()
        for (i in 0 until rows.length()) {
            val m = rows.optJSONObject(i) ?: continue
            val payload = m.optJSONObject("payload")
            subject = subject ?: header(payload, "Subject")
            // internalDate is milliseconds since the epoch as a string; it becomes an ISO-8601
            // instant string, or null if it isn't a number.
            val ts = m.optString("internalDate").toLongOrNull()?.let { Instant.ofEpochMilli(it).toString() }
            ts?.let { times += it }
            val labels = m.optJSONArray("labelIds")
            // Checked before the cursor skip, so a star on an already ingested message still marks
            // the thread; starredAt ends as the time of the last starred message.
            if ((0 until (labels?.length() ?: 0)).any { labels!!.optString(it) == "STARRED" }) starredAt = ts
            // A message dated at or before the cursor is already ingested.
            if (incremental && ts != null && Instant.parse(ts) <= Instant.parse(oldest)) continue
            val (name, addr) = EmailQuoteStrip.parseFrom(header(payload, "From") ?: "")
            val text = EmailQuoteStrip.uniqueNewContent(bodyText(payload), seen)
            // A message with no new text is dropped, but its time was already added to times and
            // still moves lastTs.
            if (text.isEmpty()) continue
            messages += SlackDraftMessage(user = addr, name = name, text = text, ts = ts, kind = "message")
        }
        return GithubPullPage(
            status = "ok",
            placeId = placeId,
            title = subject?.let { EmailQuoteStrip.normalizeSubject(it) } ?: placeId,
            url = url,
            messages = messages,
            activeTopics = emptyList(),
            lastTs = (listOf(oldest) + times).filter(::isIsoTimestamp).maxByOrNull { Instant.parse(it) } ?: "0",
            selfLogin = "",
            selfName = "",
            starred = starredAt != null,
            starredAt = starredAt,
        )
    }

    private fun header(payload: JSONObject?, name: String): String? {
        val headers = payload?.optJSONArray("headers") ?: return null
        for (i in 0 until headers.length()) {
            val h = headers.optJSONObject(i) ?: continue
            // The header name matches regardless of case and the first match wins; a blank value
            // counts as absent.
            if (h.optString("name").equals(name, ignoreCase = true)) return h.optString("value").trim().ifEmpty { null }
        }
        return null
    }

    // The text/plain part, else the text/html part as text; parts are searched depth first.
    private fun bodyText(payload: JSONObject?): String {
        fun find(part: JSONObject?, mime: String): String? {
            if (part == null) return null
            val data = part.optJSONObject("body")?.optString("data").orEmpty()
            if (part.optString("mimeType") == mime && data.isNotEmpty()) {
                // Gmail body data is base64url; trailing padding is trimmed before decoding.
                return String(Base64.getUrlDecoder().decode(data.trimEnd('=')), Charsets.UTF_8)
            }
            val parts = part.optJSONArray("parts") ?: return null
            // Depth first: the first part of the wanted type that has data wins.
            for (i in 0 until parts.length()) find(parts.optJSONObject(i), mime)?.let { return it }
            return null
        }
        return find(payload, "text/plain") ?: find(payload, "text/html")?.let { EmailQuoteStrip.htmlToText(it) } ?: ""
    }

    // ── Chat ─────────────────────────────────────────────────────

    /** The user's Chat spaces, as ("gchat:spaces/<id>", label). */
    suspend fun listChatSpaces(c: Credential): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        for (s in pagedItems(c.token, "https://chat.googleapis.com", "/v1/spaces?pageSize=100", "spaces").first) {
            // name has the form "spaces/<id>"; a space without a display name is labelled "Direct
            // message".
            val name = s.optString("name").ifEmpty { continue }
            out += "gchat:$name" to s.optString("displayName").ifEmpty { "Direct message" }
        }
        return out
    }

    /** Messages of one space created after [oldest], oldest first; null when the space can't be read. */
    suspend fun pullChatSpace(c: Credential, placeId: String, oldest: String): GithubPullPage? {
        val space = placeId.removePrefix("gchat:")
        // The space is read first for its title; an unreadable space gives null.
        val info = googleGet(c.token, "https://chat.googleapis.com", "/v1/$space") ?: return null
        // With an ISO cursor the server filters by createTime. There is no isFloor check here, so
        // the default lookback filters too.
        val filter = if (isIsoTimestamp(oldest)) "&filter=${enc("createTime > \"$oldest\"")}" else ""
        val messages = ArrayList<SlackDraftMessage>()
        val (rows, complete) = pagedItems(
            c.token, "https://chat.googleapis.com",
            "/v1/$space/messages?pageSize=100&orderBy=${enc("createTime ASC")}$filter", "messages",
        )
        // A partial read gives null: its lastTs would otherwise move the cursor past messages
        // never read.
        if (!complete) return null
        for (m in rows) {
            // Messages with blank text are skipped.
            val text = m.optString("text").trim().ifEmpty { continue }
            val sender = m.optJSONObject("sender")
            messages += SlackDraftMessage(
                user = sender?.optString("name")?.ifEmpty { null },
                name = sender?.optString("displayName")?.ifEmpty { null },
                text = text,
                ts = m.optString("createTime").ifEmpty { null },
                kind = "message",
                threadTs = m.optJSONObject("thread")?.optString("name")?.ifEmpty { null },
            )
        }
        val sorted = messages.sortedWith(GoogleAPIClientPullChatSpaceByTsComparator())
        return GithubPullPage(
            status = "ok",
            placeId = placeId,
            title = info.optString("displayName").ifEmpty { "Direct message" },
            url = "https://mail.google.com/chat/u/0/#chat/space/${space.removePrefix("spaces/")}",
            messages = sorted,
            activeTopics = emptyList(),
            lastTs = (listOf(oldest) + sorted.mapNotNull { it.ts }).filter(::isIsoTimestamp).maxOrNull() ?: "0",
            selfLogin = "",
            selfName = "",
        )
    }

    // ── Docs, Sheets, Slides (Drive) ─────────────────────────────

    /** Docs/Sheets/Slides (as the sync sources pick them) changed in the last SEARCH_DAYS days, as ("gdocs:<fileId>", name). */
    suspend fun listDocsFiles(c: Credential): List<Pair<String, String>> {
        // Only the file types switched on in the sync sources are searched.
        val mimes = listOfNotNull(
            "application/vnd.google-apps.document".takeIf { c.sync.docs },
            "application/vnd.google-apps.spreadsheet".takeIf { c.sync.sheets },
            "application/vnd.google-apps.presentation".takeIf { c.sync.slides },
        )
        // With no type enabled, no request is made.
        if (mimes.isEmpty()) return emptyList()
        val since = Instant.now().minus(SEARCH_DAYS.toLong(), ChronoUnit.DAYS).toString()
        // With only Docs enabled this gives "(mimeType = 'application/vnd.google-apps.document')
        // and modifiedTime > '<since>' and trashed = false".
        val q = "(${mimes.joinToString(" or ") { "mimeType = '$it'" }}) and modifiedTime > '$since' and trashed = false"
        val out = ArrayList<Pair<String, String>>()
        // The fields mask must list nextPageToken, or pagedItems would see no token and stop after
        // one page.
        val files = pagedItems(
            c.token, "https://www.googleapis.com",
            "/drive/v3/files?q=${enc(q)}&pageSize=100&orderBy=${enc("modifiedTime desc")}" +
                "&fields=${enc("nextPageToken,files(id,name,mimeType,modifiedTime,webViewLink)")}",
            "files",
        ).first
        for (f in files) {
            val id = f.optString("id").ifEmpty { continue }
            out += "gdocs:$id" to f.optString("name").ifEmpty { id }
        }
        return out
    }

    /** Comments and replies on one file created after [oldest] (all of them for the default lookback), oldest first. */
    suspend fun pullDoc(c: Credential, placeId: String, oldest: String): GithubPullPage? {
        val id = placeId.removePrefix("gdocs:")
        val file = googleGet(
            c.token, "https://www.googleapis.com",
            "/drive/v3/files/${enc(id)}?fields=${enc("id,name,mimeType,modifiedTime,webViewLink")}",
        ) ?: return null
        // The same floor rule as in the Gmail pull: the default lookback takes every comment.
        val incremental = isIsoTimestamp(oldest) && !isFloor(oldest)
        val messages = ArrayList<SlackDraftMessage>()
        val (rows, complete) = pagedItems(
            c.token, "https://www.googleapis.com",
            "/drive/v3/files/${enc(id)}/comments?pageSize=100" +
                (if (incremental) "&startModifiedTime=${enc(oldest)}" else "") +
                "&fields=${enc("nextPageToken,comments(id,author,content,createdTime,modifiedTime,resolved,quotedFileContent,replies(id,author,content,createdTime))")}",
            "comments",
        )
        if (!complete) return null
        for (cm in rows) {
            val quoted = cm.optJSONObject("quotedFileContent")?.optString("value").orEmpty().trim()
            val content = cm.optString("content").trim()
            // Index 0 is the comment itself, and indexes 1 and up are its replies.
            val entries = listOf(cm) + (cm.optJSONArray("replies")?.let { r -> (0 until r.length()).mapNotNull { r.optJSONObject(it) } } ?: emptyList())
            for ((n, e) in entries.withIndex()) {
                val ts = e.optString("createdTime").ifEmpty { null }
                // ISO strings are compared as text; in incremental mode an entry without
                // createdTime compares as "" and is dropped.
                if (incremental && (ts ?: "") <= oldest) continue
                val body = e.optString("content").trim().ifEmpty { continue }
                val author = e.optJSONObject("author")
                messages += SlackDraftMessage(
                    user = author?.optString("emailAddress")?.ifEmpty { null },
                    name = author?.optString("displayName")?.ifEmpty { null },
                    text = if (n == 0 && quoted.isNotEmpty()) "On \"$quoted\": $body" else if (n > 0) "Re \"${content.take(80)}\": $body" else body,
                    ts = ts,
                    kind = if (n == 0) "comment" else "reply",
                    threadTs = cm.optString("id").ifEmpty { null },
                )
            }
        }
        messages.sortWith(GoogleAPIClientPullDocByTsComparator())
        return GithubPullPage(
            status = "ok",
            placeId = placeId,
            title = file.optString("name").ifEmpty { id },
            url = file.optString("webViewLink"),
            messages = messages,
            activeTopics = emptyList(),
            lastTs = (listOf(oldest) + messages.mapNotNull { it.ts }).filter(::isIsoTimestamp).maxOrNull() ?: "0",
            selfLogin = "",
            selfName = "",
        )
    }

    // ── HTTP ─────────────────────────────────────────────────────

    // One setting stands for all of Google's hosts when set.
    private fun googleGet(token: String, host: String, path: String): JSONObject? {
        // When threadpool.google.url is set it replaces every Google host, and the path is
        // appended unchanged.
        val base = System.getProperty("threadpool.google.url")?.trimEnd('/') ?: host
        val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            connectTimeout = 45_000
            readTimeout = 45_000
        }
        return try {
            // A non-200 status and an unparsable body both give null, so callers cannot tell them
            // apart.
            if (conn.responseCode != 200) null
            else runCatching { JSONObject(conn.inputStream.bufferedReader().readText()) }.getOrNull()
        } finally {
            conn.disconnect()
        }
    }

    // Google's pageToken paging: the [key] items of up to MAX_PAGES pages of [path] (which has a query already);
    // false beside them when a page couldn't be read (they are then the items before it).
    private fun pagedItems(token: String, host: String, path: String, key: String): Pair<List<JSONObject>, Boolean> {
        val items = ArrayList<JSONObject>()
        var pageToken: String? = null
        var page = 0
        do {
            // A failed page ends paging and returns the items gathered so far, with false.
            val json = googleGet(token, host, path + (pageToken?.let { "&pageToken=${enc(it)}" } ?: "")) ?: return items to false
            val arr = json.optJSONArray(key) ?: JSONArray()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items += it }
            // An empty or missing nextPageToken marks the last page.
            pageToken = json.optString("nextPageToken").ifEmpty { null }
            page += 1
        } while (pageToken != null && page < MAX_PAGES)
        return items to true
    }

    /**
     * The prefix checks reject values such as "0" or "" before Instant.parse is tried.
     */
    private fun isIsoTimestamp(value: String): Boolean =
        value.startsWith("20") && value.contains('T') && runCatching { Instant.parse(value) }.isSuccess

    // The default lookback (now - SEARCH_DAYS, give or take a day) is not a stored checkpoint.
    private fun isFloor(ts: String): Boolean =
        Math.abs(Instant.parse(ts).toEpochMilli() - Instant.now().minus(SEARCH_DAYS.toLong(), ChronoUnit.DAYS).toEpochMilli()) < 86_400_000L

    /**
     * URLEncoder writes spaces as "+"; they become %20, so "createTime ASC" is sent as
     * "createTime%20ASC".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
