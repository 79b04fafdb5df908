// Stand-in for Google's Workspace REST APIs, all on one server (the setting `threadpool.google.url` stands for
// every Google host), for tests and local runs: the endpoints GoogleAPIClient and TopicHistoryClient call —
// Gmail (gmail.googleapis.com) users.threads.list with its search `q` and users.threads.get (format full|metadata);
// Chat (chat.googleapis.com) spaces.list, spaces.get and spaces.messages.list with its createTime `filter`;
// Drive (www.googleapis.com) files.list with its `q`, files.get and comments.list with `startModifiedTime` —
// over mail, chat spaces and messages, files and comments loaded with mail/addSpace/chat/addFile/docComment/docReply.
// Paging is Google's: `maxResults`|`pageSize` and an opaque `pageToken`/`nextPageToken`. Tokens are those the
// backend stand-in minted for "google" (stubs.backend.VendorTokens); the mailbox is the one user's.
package stubs.google

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import stubs.backend.VendorTokens
import stubs.backend.obj
import stubs.backend.serveOnLoopback

/**
 * Keeps mail, Chat spaces and messages, Drive files and comments in memory, and answers Gmail,
 * Chat and Drive REST paths from one loopback server. Each request is checked against VendorTokens
 * for "google" and then routed under the object's lock, which the loaders also take. A GoogleError
 * becomes Google's error body, and an IllegalArgumentException becomes a 400 INVALID_ARGUMENT.
 * Lists page by an offset encoded as the page token, and one seq counter numbers mails, chat
 * messages, comments and replies.
 */
object GoogleStub {
    private class Mail(
        val id: String, val threadId: String, val from: String, val to: String, val subject: String,
        val body: String, val html: Boolean, val at: Instant, val labels: Set<String>,
    )
    private class Space(val name: String, val displayName: String, val type: String)
    private class ChatMessage(val name: String, val space: String, val sender: String, val senderName: String, val text: String, val at: Instant, val thread: String)
    private class DriveFile(val id: String, val name: String, val mimeType: String, val modified: Instant, val trashed: Boolean)
    private class Note(val id: String, val email: String, val name: String, val content: String, val at: Instant)
    private class DocComment(val fileId: String, val note: Note, val quoted: String?) {
        val replies = ArrayList<Note>()
        val modified: Instant get() = (listOf(note.at) + replies.map { it.at }).max()
    }

    private class GoogleError(val status: Int, message: String, val reason: String) : Exception(message)

    private val RFC_1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC)
    private var baseUrl: String? = null
    private val mails = ArrayList<Mail>()
    private val spaces = LinkedHashMap<String, Space>()
    private val chats = ArrayList<ChatMessage>()
    private val files = LinkedHashMap<String, DriveFile>()
    private val comments = ArrayList<DocComment>()
    private var seq = 0

    /** Starts the server once per JVM; its base URL, for `threadpool.google.url`. */
    @Synchronized
    fun start(): String = baseUrl ?: serveOnLoopback("google", "/") { serve(it) }.also { baseUrl = it }

    /** A mail in the user's mailbox, in thread [threadId] (a new thread when null); returns (threadId, messageId). */
    @Synchronized
    fun mail(
        from: String, to: String, subject: String, body: String, at: String, threadId: String? = null,
        labels: Set<String> = setOf("INBOX"), html: Boolean = false,
    ): Pair<String, String> {
        val id = "%016x".format(++seq)
        val thread = threadId ?: id
        mails += Mail(id, thread, from, to, subject, body, html, Instant.parse(at), labels)
        return thread to id
    }

    /** A Chat space "spaces/[id]"; [type] SPACE, GROUP_CHAT or DIRECT_MESSAGE. */
    @Synchronized
    fun addSpace(id: String, displayName: String, type: String = "SPACE") {
        spaces["spaces/$id"] = Space("spaces/$id", displayName, type)
    }

    /** A message in space [spaceId] from user [sender]; in [thread] (a new thread when null). Returns its thread name. */
    @Synchronized
    fun chat(spaceId: String, sender: String, senderName: String, text: String, at: String, thread: String? = null): String {
        val n = ++seq
        val t = thread ?: "spaces/$spaceId/threads/t$n"
        chats += ChatMessage("spaces/$spaceId/messages/m$n", "spaces/$spaceId", "users/$sender", senderName, text, Instant.parse(at), t)
        return t
    }

    /** A Drive file; [kind] document, spreadsheet or presentation (a Google Workspace type) or a full MIME type. */
    @Synchronized
    fun addFile(id: String, name: String, kind: String, modified: String, trashed: Boolean = false) {
        files[id] = DriveFile(id, name, if (kind.contains('/')) kind else "application/vnd.google-apps.$kind", Instant.parse(modified), trashed)
    }

    /** A comment on [fileId] anchored on [quoted] text; returns its id. */
    @Synchronized
    fun docComment(fileId: String, email: String, name: String, content: String, at: String, quoted: String? = null): String {
        val id = "c${++seq}"
        comments += DocComment(fileId, Note(id, email, name, content, Instant.parse(at)), quoted)
        return id
    }

    @Synchronized
    fun docReply(commentId: String, email: String, name: String, content: String, at: String) {
        val c = comments.first { it.note.id == commentId }
        c.replies += Note("r${++seq}", email, name, content, Instant.parse(at))
    }

    private fun serve(ex: HttpExchange) {
        val (status, answer) = try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.groupBy(
                { URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") },
            )
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
            synchronized(this) {
                if (!VendorTokens.valid("google", token)) {
                    throw GoogleError(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
                }
                200 to route(ex.requestURI.path, query)
            }
        } catch (e: GoogleError) {
            e.status to obj("error" to obj("code" to e.status, "message" to e.message, "status" to e.reason))
        } catch (e: IllegalArgumentException) {
            400 to obj("error" to obj("code" to 400, "message" to e.message, "status" to "INVALID_ARGUMENT"))
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun notFound(what: String): Nothing = throw GoogleError(404, "Requested entity was not found: $what", "NOT_FOUND")

    private fun route(path: String, qs: Map<String, List<String>>): JsonObject {
        val q = qs.mapValues { it.value.last() }
        val p = path.trimEnd('/').split('/').drop(1)
        return when {
            path == "/gmail/v1/users/me/threads" -> {
                val hits = mails.filter(gmailQuery(q["q"].orEmpty())).map { it.threadId }.toSet()
                val threads = hits.map { t -> mails.filter { it.threadId == t } }.sortedByDescending { m -> m.maxOf { it.at } }
                val (slice, next) = page(threads, q["pageToken"], (q["maxResults"]?.toIntOrNull() ?: 100).coerceIn(1, 500))
                // historyId here is the thread's message count, not a Gmail history record id.
                obj("threads" to slice.map { t -> obj("id" to t[0].threadId, "snippet" to t.maxBy { it.at }.body.take(100), "historyId" to "${t.size}") },
                    "nextPageToken" to next, "resultSizeEstimate" to threads.size)
            }
            p.size == 6 && path.startsWith("/gmail/v1/users/me/threads/") -> {
                val thread = mails.filter { it.threadId == p[5] }.sortedBy { it.at }.ifEmpty { notFound(p[5]) }
                // Any format other than full is served like metadata, so minimal still carries
                // headers and raw gets no raw field, unlike Gmail.
                val full = (q["format"] ?: "full") == "full"
                val wanted = qs["metadataHeaders"].orEmpty().map { it.lowercase() }
                obj("id" to p[5], "messages" to thread.map { m ->
                    val headers = listOf("From" to m.from, "To" to m.to, "Subject" to m.subject, "Date" to RFC_1123.format(m.at))
                        .filter { full || wanted.isEmpty() || it.first.lowercase() in wanted }
                        .map { obj("name" to it.first, "value" to it.second) }
                    val data = Base64.getUrlEncoder().encodeToString(m.body.toByteArray())
                    obj("id" to m.id, "threadId" to m.threadId, "labelIds" to m.labels.toList(), "snippet" to m.body.take(100),
                        "internalDate" to "${m.at.toEpochMilli()}",
                        "payload" to obj("mimeType" to "multipart/alternative", "headers" to headers, "parts" to if (!full) null else listOf(
                            obj("mimeType" to if (m.html) "text/html" else "text/plain", "body" to obj("size" to m.body.length, "data" to data)),
                        )))
                })
            }
            path == "/v1/spaces" -> {
                val (slice, next) = page(spaces.values.toList(), q["pageToken"], (q["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000))
                obj("spaces" to slice.map(::spaceJson), "nextPageToken" to next)
            }
            p.size == 3 && p[1] == "spaces" -> spaceJson(spaces["spaces/${p[2]}"] ?: notFound(path))
            p.size == 4 && p[1] == "spaces" && p[3] == "messages" -> {
                val space = spaces["spaces/${p[2]}"] ?: notFound(path)
                val keep = chatFilter(q["filter"].orEmpty())
                val rows = chats.filter { it.space == space.name && keep(it) }.let { r ->
                    if (q["orderBy"]?.trim()?.endsWith("DESC", ignoreCase = true) == true) r.sortedByDescending { it.at } else r.sortedBy { it.at }
                }
                val (slice, next) = page(rows, q["pageToken"], (q["pageSize"]?.toIntOrNull() ?: 25).coerceIn(1, 1000))
                obj("messages" to slice.map { m ->
                    obj("name" to m.name, "sender" to obj("name" to m.sender, "displayName" to m.senderName, "type" to "HUMAN"),
                        "createTime" to m.at.toString(), "text" to m.text, "thread" to obj("name" to m.thread), "space" to obj("name" to m.space))
                }, "nextPageToken" to next)
            }
            path == "/drive/v3/files" -> {
                val rows = files.values.filter(driveQuery(q["q"].orEmpty())).let { r ->
                    if (q["orderBy"]?.startsWith("name") == true) r.sortedBy { it.name } else r.sortedByDescending { it.modified }
                }
                val (slice, next) = page(rows, q["pageToken"], (q["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000))
                obj("files" to slice.map(::fileJson), "nextPageToken" to next)
            }
            p.size == 4 && path.startsWith("/drive/v3/files/") -> fileJson(files[p[3]] ?: notFound("File not found: ${p[3]}."))
            p.size == 5 && path.startsWith("/drive/v3/files/") && p[4] == "comments" -> {
                files[p[3]] ?: notFound("File not found: ${p[3]}.")
                if (q["fields"].isNullOrEmpty()) throw IllegalArgumentException("The 'fields' parameter is required for this method.")
                val since = q["startModifiedTime"]?.let(Instant::parse)
                val rows = comments.filter { it.fileId == p[3] && (since == null || !it.modified.isBefore(since)) }.sortedBy { it.note.at }
                val (slice, next) = page(rows, q["pageToken"], (q["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 100))
                // resolved is always false, so resolving a comment can't be seen here.
                obj("comments" to slice.map { c ->
                    noteJson(c.note) + obj("modifiedTime" to c.modified.toString(), "resolved" to false,
                        "quotedFileContent" to c.quoted?.let { obj("mimeType" to "text/html", "value" to it) },
                        "replies" to c.replies.sortedBy { it.at }.map(::noteJson))
                }, "nextPageToken" to next)
            }
            else -> notFound(path)
        }
    }

    private operator fun JsonObject.plus(other: JsonObject) = JsonObject(this.toMap() + other.toMap())

    private fun noteJson(n: Note) = obj("id" to n.id, "author" to obj("displayName" to n.name, "emailAddress" to n.email),
        "content" to n.content, "createdTime" to n.at.toString(), "modifiedTime" to n.at.toString())

    private fun spaceJson(s: Space) = obj("name" to s.name, "displayName" to s.displayName.takeIf { s.type != "DIRECT_MESSAGE" }, "spaceType" to s.type)

    /**
     * files.list and files.get both return every field here whatever fields asks, whereas Drive
     * gives only a few, such as id, name and mimeType, by default.
     */
    private fun fileJson(f: DriveFile) = obj("id" to f.id, "name" to f.name, "mimeType" to f.mimeType, "modifiedTime" to f.modified.toString(),
        "trashed" to f.trashed,
        "webViewLink" to "https://docs.google.com/${f.mimeType.substringAfterLast('.').replace("spreadsheet", "spreadsheets")}/d/${f.id}/edit")

    private fun <T> page(rows: List<T>, token: String?, size: Int): Pair<List<T>, String?> {
        val from = token?.let { String(Base64.getUrlDecoder().decode(it)).toIntOrNull() ?: throw IllegalArgumentException("Invalid page token") } ?: 0
        val next = if (from + size < rows.size) Base64.getUrlEncoder().encodeToString("${from + size}".toByteArray()) else null
        return rows.drop(from).take(size) to next
    }

    // Gmail search: words, "-" to negate, from:, to:, subject:, in:inbox|spam|trash|anywhere, is:starred|unread,
    // label:, newer_than:/older_than: (Nd|Nm|Ny), after:/before: (YYYY/MM/DD or epoch seconds). Spam and trash
    // only match when asked for.
    private fun gmailQuery(q: String): (Mail) -> Boolean {
        val terms = Regex("-?\\w+:\"[^\"]*\"|-?\"[^\"]*\"|\\S+").findAll(q).map { it.value }.toList()
        val wantsHidden = terms.any { it.matches(Regex("in:(spam|trash|anywhere)")) }
        return { m ->
            (wantsHidden || ("SPAM" !in m.labels && "TRASH" !in m.labels)) && terms.all { raw ->
                val neg = raw.startsWith("-")
                val term = raw.removePrefix("-")
                val key = term.substringBefore(':', "").lowercase()
                val v = term.substringAfter(':').trim('"')
                // Plain words match as case-insensitive substrings of subject, body and sender,
                // not as whole words as in Gmail. is:read looks for a READ label rather than the
                // absence of UNREAD, and OR is taken as an ordinary word.
                val hit = when (key) {
                    "from" -> m.from.contains(v, true)
                    "to" -> m.to.contains(v, true)
                    "subject" -> m.subject.contains(v, true)
                    "in" -> v == "anywhere" || v.uppercase() in m.labels
                    "is" -> if (v == "unread") "UNREAD" in m.labels else v.uppercase() in m.labels
                    "label" -> m.labels.any { it.equals(v, true) }
                    "newer_than" -> m.at.isAfter(ago(v))
                    "older_than" -> m.at.isBefore(ago(v))
                    "after" -> m.at.isAfter(day(v))
                    "before" -> m.at.isBefore(day(v))
                    else -> "${m.subject} ${m.body} ${m.from}".contains(term.trim('"'), true)
                }
                hit != neg
            }
        }
    }

    /**
     * m counts as 30 days and y as 365, which only approximate Gmail's months and years.
     */
    private fun ago(v: String): Instant {
        val n = v.dropLast(1).toLong()
        return when (v.last()) {
            'd' -> Instant.now().minus(n, ChronoUnit.DAYS)
            'm' -> Instant.now().minus(n * 30, ChronoUnit.DAYS)
            'y' -> Instant.now().minus(n * 365, ChronoUnit.DAYS)
            else -> throw IllegalArgumentException("Invalid time: $v")
        }
    }

    /**
     * Dates are taken at midnight UTC, whereas Gmail reads after: and before: dates at midnight
     * Pacific time.
     */
    private fun day(v: String): Instant =
        v.toLongOrNull()?.let(Instant::ofEpochSecond) ?: LocalDate.parse(v.replace('/', '-')).atStartOfDay().toInstant(ZoneOffset.UTC)

    // Chat filter: createTime >|>=|<|<= "RFC 3339" and thread.name = …, joined with AND.
    private fun chatFilter(filter: String): (ChatMessage) -> Boolean {
        val parts = filter.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).filter { it.isNotBlank() }.map { clause ->
            val m = Regex("^\\s*(createTime|thread\\.name)\\s*(>=|<=|=|>|<)\\s*\"?([^\"]+?)\"?\\s*$").find(clause)
                ?: throw IllegalArgumentException("Invalid filter: $clause")
            val (field, op, value) = m.destructured
            // thread.name accepts any operator here and always tests equality, where Chat allows
            // only =.
            if (field == "thread.name") { c: ChatMessage -> c.thread == value } else {
                val at = java.time.OffsetDateTime.parse(value).toInstant()
                val test: (ChatMessage) -> Boolean = when (op) {
                    ">" -> { c -> c.at.isAfter(at) }
                    ">=" -> { c -> !c.at.isBefore(at) }
                    "<" -> { c -> c.at.isBefore(at) }
                    "<=" -> { c -> !c.at.isAfter(at) }
                    else -> { c -> c.at == at }
                }
                test
            }
        }
        return { c -> parts.all { it(c) } }
    }

    // Drive search: clauses `field op 'value'` (mimeType, name, modifiedTime, trashed; =, !=, <, <=, >, >=,
    // contains) and fullText contains, with and/or/not and parentheses.
    private fun driveQuery(q: String): (DriveFile) -> Boolean {
        if (q.isBlank()) return { !it.trashed }
        val tokens = Regex("'(?:[^'\\\\]|\\\\.)*'|!=|<=|>=|[=<>()]|[^\\s=<>()!']+").findAll(q).map { it.value }.toList()
        var pos = 0
        fun peek(w: String) = tokens.getOrNull(pos)?.equals(w, ignoreCase = true) == true
        fun next() = tokens.getOrNull(pos++) ?: throw IllegalArgumentException("Invalid Value")
        lateinit var or: () -> (DriveFile) -> Boolean
        fun unary(): (DriveFile) -> Boolean {
            if (peek("not")) { pos++; val e = unary(); return { !e(it) } }
            if (peek("(")) { pos++; val e = or(); if (next() != ")") throw IllegalArgumentException("Invalid Value"); return e }
            val field = next()
            val op = next()
            // Only the outer quotes are removed, so an escaped quote inside a value keeps its
            // backslash, unlike Drive.
            val value = next().trim('\'')
            // fullText is checked against the file name only, while Drive also searches file
            // content.
            return { f ->
                val have: String = when (field) {
                    "mimeType" -> f.mimeType
                    "name", "fullText" -> f.name
                    "modifiedTime" -> f.modified.toString()
                    "trashed" -> f.trashed.toString()
                    else -> throw IllegalArgumentException("Invalid Value: $field")
                }
                val cmp = if (field == "modifiedTime") f.modified.compareTo(java.time.OffsetDateTime.parse(value).toInstant()) else have.compareTo(value)
                when (op) {
                    "=" -> cmp == 0; "!=" -> cmp != 0; "<" -> cmp < 0; "<=" -> cmp <= 0; ">" -> cmp > 0; ">=" -> cmp >= 0
                    "contains" -> have.contains(value, ignoreCase = true)
                    else -> throw IllegalArgumentException("Invalid Value: $op")
                }
            }
        }
        fun and(): (DriveFile) -> Boolean {
            var left = unary()
            while (peek("and")) { pos++; val l = left; val r = unary(); left = { l(it) && r(it) } }
            return left
        }
        or = {
            var left = and()
            while (peek("or")) { pos++; val l = left; val r = and(); left = { l(it) || r(it) } }
            left
        }
        return or()
    }
}
