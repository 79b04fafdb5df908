/*
 * Speaks a line-based IMAP dialogue over ImapStream: connect reads the greeting, optionally
 * negotiates STARTTLS, then logs in. The discovery, thread and history methods each select INBOX,
 * run UID SEARCH, then fetch headers or full messages. Every command gets a fresh tag from a
 * per-instance counter, and the reader collects lines until that tag's completion line, so calls
 * must run one at a time on a connected client. parseFetch splits replies per message, and
 * parseFetchBlock pulls out UID, flag, date and headers, plus unquoted plain text when bodies are
 * fetched.
 */
package ai.pellevio.threadpool.imap

import ai.pellevio.threadpool.google.EmailQuoteStrip
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ImapClient(private val settings: ImapConnectionSettings, private val password: String) {
    private val stream = ImapStream()
    /**
     * Incremented before use, so the first tag is "tp1"; it is never reset, so tags stay unique
     * for the instance.
     */
    private var tagCounter = 0

    fun connect() {
        stream.connect(settings.host, settings.port, settings.tls)
        // Consumes the server greeting, so it is not mistaken for the reply to the first command.
        readTaggedResponse(null)

        when (settings.tls.lowercase()) {
            "starttls" -> {
                val tag = nextTag()
                stream.write("$tag STARTTLS")
                val resp = readTaggedResponse(tag)
                // Success means " OK ", with spaces on both sides, appears somewhere in the joined
                // reply lines.
                if (!resp.uppercase().contains(" OK ")) {
                    throw ImapClientException("IMAP TLS failed: $resp")
                }
                // Runs only after the server accepts STARTTLS, and before LOGIN, so credentials
                // travel over the upgraded connection.
                stream.upgradeStartTls(settings.host)
            }
        }

        val loginTag = nextTag()
        stream.write("$loginTag LOGIN ${imapQuote(settings.username)} ${imapQuote(password)}")
        val loginResp = readTaggedResponse(loginTag)
        if (!loginResp.uppercase().contains(" OK ")) {
            throw ImapClientException("IMAP login failed — check username and password")
        }
    }

    fun disconnect() {
        // A failing LOGOUT write is swallowed so the stream still gets closed; no reply to LOGOUT
        // is read.
        runCatching {
            stream.write("${nextTag()} LOGOUT")
        }
        stream.close()
    }

    fun discoverThreadHeaders(since: Date, maxThreads: Int): List<ImapFetchedMessage> {
        selectInbox()
        val sinceStr = imapDate(since)
        val uids = uidSearch("SINCE $sinceStr")
        val flagged = uidSearch("FLAGGED SINCE $sinceStr")
        // The set drops UIDs found by both searches, and ascending order plus takeLast keeps the
        // highest ones, e.g. [5,9] and [9,12] with maxThreads 2 give [9,12].
        val candidates = (uids + flagged).toSet().sorted().takeLast(maxThreads)
        if (candidates.isEmpty()) return emptyList()
        return uidFetchHeaders(candidates)
    }

    fun fetchThread(uids: List<Int>): List<ImapFetchedMessage> {
        if (uids.isEmpty()) return emptyList()
        selectInbox()
        // All bodies go out in one FETCH, unlike headers, which are chunked.
        return uidFetchBodies(uids.sorted())
    }

    fun searchHistoryBefore(
        before: Date,
        subject: String?,
        from: String?,
        to: String?,
        maxResults: Int = 20,
    ): List<ImapFetchedMessage> {
        val subj = subject?.trim().orEmpty()
        val fromAddr = from?.trim().orEmpty()
        val toAddr = to?.trim().orEmpty()
        // A date alone is refused; at least one term must be non-blank after trimming.
        if (subj.isEmpty() && fromAddr.isEmpty() && toAddr.isEmpty()) {
            throw ImapClientException("IMAP history search needs SUBJECT, FROM, or TO")
        }
        selectInbox()
        val criteria = mutableListOf("BEFORE ${imapDate(before)}")
        if (subj.isNotEmpty()) criteria.add("SUBJECT \"${sanitizeSearchTerm(subj)}\"")
        if (fromAddr.isNotEmpty()) criteria.add("FROM \"${sanitizeSearchTerm(fromAddr)}\"")
        if (toAddr.isNotEmpty()) criteria.add("TO \"${sanitizeSearchTerm(toAddr)}\"")
        // Space-joined keys are ANDed by IMAP; only the highest maxResults UIDs are kept.
        val uids = uidSearch(criteria.joinToString(" ")).sorted().takeLast(maxResults)
        if (uids.isEmpty()) return emptyList()
        return uidFetchHeaders(uids)
    }

    // Drops characters that could end the quoted string or the command line.
    private fun sanitizeSearchTerm(value: String): String =
        value.filterNot { it == '"' || it == '\\' || it == '\r' || it == '\n' }

    private fun selectInbox() {
        val tag = nextTag()
        stream.write("$tag SELECT INBOX")
        // The reply is drained so the next read starts after this command's completion line.
        readTaggedResponse(tag)
    }

    private fun uidSearch(criteria: String): List<Int> {
        val tag = nextTag()
        stream.write("$tag UID SEARCH $criteria")
        val resp = readTaggedResponse(tag)
        // For "* SEARCH 3 7\ntp4 OK UID SEARCH completed", the text after the first SEARCH splits
        // into tokens, and toIntOrNull keeps only [3,7].
        val idx = resp.indexOf("SEARCH")
        if (idx < 0) return emptyList()
        return resp.substring(idx + "SEARCH".length).trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .mapNotNull { it.toIntOrNull() }
    }

    private fun uidFetchHeaders(uids: List<Int>): List<ImapFetchedMessage> {
        val out = mutableListOf<ImapFetchedMessage>()
        // Each command names at most 40 UIDs and gets its own tag.
        for (chunk in uids.chunked(40)) {
            val tag = nextTag()
            stream.write(
                "$tag UID FETCH ${uidSet(chunk)} " +
                    "(UID INTERNALDATE FLAGS BODY.PEEK[HEADER.FIELDS (MESSAGE-ID IN-REPLY-TO REFERENCES SUBJECT FROM DATE)])"
            )
            // With includeBody false, headers are parsed from the whole block, which holds the
            // HEADER.FIELDS literal.
            out.addAll(parseFetch(readTaggedResponseLines(tag), false))
        }
        return out
    }

    private fun uidFetchBodies(uids: List<Int>): List<ImapFetchedMessage> {
        val tag = nextTag()
        stream.write("$tag UID FETCH ${uidSet(uids)} (UID INTERNALDATE FLAGS BODY.PEEK[])")
        return parseFetch(readTaggedResponseLines(tag), true)
    }

    private fun readTaggedResponse(expectTag: String?): String =
        readTaggedResponseLines(expectTag).joinToString("\n")

    // With no tag, reads until the server greeting; otherwise until the tagged completion line.
    private fun readTaggedResponseLines(expectTag: String?): List<String> {
        val lines = mutableListOf<String>()
        while (true) {
            val line = stream.readLine()
            lines.add(line)
            val upper = line.uppercase()
            if (expectTag == null) {
                // During the greeting, an untagged OK, PREAUTH or BYE ends the read, as does any
                // line containing " OK ".
                if ((line.startsWith("*") && (upper.contains(" OK") || upper.contains(" PREAUTH") || upper.contains(" BYE"))) ||
                    upper.contains(" OK ")
                ) return lines
            } else if (!line.startsWith("*") && line.startsWith(expectTag)) {
                // Untagged lines are kept, and the completion line is included in the result.
                return lines
            }
        }
    }

    private fun nextTag(): String {
        tagCounter += 1
        return "tp$tagCounter"
    }
}

/**
 * Collapses UIDs into a sequence set: [7,3,4,5,9] becomes "3:5,7,9"; an empty list gives "".
 */
fun uidSet(uids: List<Int>): String {
    val sorted = uids.sorted()
    if (sorted.isEmpty()) return ""
    if (sorted.size == 1) return sorted[0].toString()
    val parts = mutableListOf<String>()
    var start = sorted[0]
    var end = sorted[0]
    for (u in sorted.drop(1)) {
        if (u == end + 1) end = u else {
            parts += if (start == end) start.toString() else "$start:$end"
            start = u; end = u
        }
    }
    // Flushes the last run, which the loop never emits.
    parts += if (start == end) start.toString() else "$start:$end"
    return parts.joinToString(",")
}

/**
 * Backslashes are escaped before quotes so the added escapes are not doubled: a"b becomes "a\"b".
 */
fun imapQuote(s: String): String =
    "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

/**
 * Uses UTC and fixed English month names so SEARCH dates do not depend on locale; the zero-based
 * MONTH indexes the array directly.
 */
fun imapDate(date: Date): String {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }
    val day = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    val mon = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")[cal.get(Calendar.MONTH)]
    return "$day-$mon-${cal.get(Calendar.YEAR)}"
}

internal fun parseFetch(chunks: List<String>, includeBody: Boolean): List<ImapFetchedMessage> {
    val joined = chunks.joinToString("\r\n")
    // Splits where a line starts with "*" followed by " n FETCH" and puts the removed "*" back.
    // Pieces without FETCH are dropped, and results are ordered by UID.
    return joined.split(Regex("(?m)^\\*(?= \\d+ FETCH)"))
        .filter { it.contains("FETCH") }
        .mapNotNull { parseFetchBlock("*$it", includeBody) }
        .sortedBy { it.uid }
}

private fun parseFetchBlock(block: String, includeBody: Boolean): ImapFetchedMessage? {
    // A block without a UID is skipped; a missing INTERNALDATE falls back to the current time.
    val uid = Regex("UID (\\d+)").find(block)?.groupValues?.get(1)?.toInt() ?: return null
    val flagged = block.contains("\\Flagged")
    val internalDate = Regex("INTERNALDATE \"([^\"]+)\"").find(block)?.groupValues?.get(1)?.let { parseInternalDate(it) } ?: Date()

    var bodyRaw = block
    if (includeBody) {
        // "BODY[] {1234}" supplies a length. The text after the brace loses its leading CR, LF and
        // brace characters and is cut to that many characters; an unparsable count gives an empty
        // body.
        val start = block.indexOf("BODY[] {")
        if (start >= 0) {
            val after = block.substring(start + "BODY[] {".length)
            val end = after.indexOf("}")
            if (end >= 0) {
                val bytes = after.substring(0, end).trim().toIntOrNull() ?: 0
                val content = after.substring(end + 1).replace(Regex("^[\\r\\n}]+"), "")
                bodyRaw = content.take(bytes)
            }
        }
    }

    val headers = parseHeaders(bodyRaw)
    val bodyText = if (includeBody) extractPlainText(bodyRaw) else ""

    return ImapFetchedMessage(
        uid = uid,
        messageId = EmailQuoteStrip.normalizeMessageId(headers["message-id"]),
        inReplyTo = EmailQuoteStrip.normalizeMessageId(headers["in-reply-to"]),
        references = parseReferences(headers["references"]),
        subject = headers["subject"] ?: "(no subject)",
        from = headers["from"] ?: "",
        date = parseMailDate(headers["date"]) ?: internalDate,
        flagged = flagged,
        bodyText = bodyText,
    )
}

private fun extractPlainText(raw: String): String {
    val sep = raw.indexOf("\r\n\r\n")
    if (sep < 0) return EmailQuoteStrip.stripQuotedHistory(raw)
    val headers = raw.substring(0, sep).lowercase()
    val body = raw.substring(sep + 4)
    // Only the top-level header text is checked. text/plain is decoded and unquoted; HTML is
    // converted; anything else is only unquoted.
    return when {
        headers.contains("text/plain") -> EmailQuoteStrip.stripQuotedHistory(decodeBody(body, raw.substring(0, sep)))
        headers.contains("text/html") || body.contains("<html") -> EmailQuoteStrip.htmlToText(body)
        else -> EmailQuoteStrip.stripQuotedHistory(body)
    }
}

private fun decodeBody(body: String, headers: String): String {
    val enc = headers.lowercase()
    // Quoted-printable is the only transfer encoding handled; other bodies pass through unchanged.
    return if ("quoted-printable" in enc) decodeQuotedPrintable(body) else body
}

/**
 * "=\r\n" soft breaks vanish, and "=41" becomes 'A'. A bare CR is dropped, and an '=' that is not
 * followed by valid hex is kept as is.
 */
private fun decodeQuotedPrintable(input: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < input.length) {
        val c = input[i]
        when {
            c == '=' && input.startsWith("\r\n", i + 1) -> i += 3 // soft line break
            c == '=' && i + 2 < input.length -> {
                val hex = input.substring(i + 1, i + 3)
                val v = hex.toIntOrNull(16)
                if (v != null) { out.append(v.toChar()); i += 3 } else out.append(c).let { i++ }
            }
            c == '\r' -> i++
            else -> { out.append(c); i++ }
        }
    }
    return out.toString()
}

private fun parseHeaders(raw: String): Map<String, String> {
    val map = mutableMapOf<String, String>()
    // Only the header block: the body, which may quote earlier messages' headers, ends at the first blank line.
    raw.substringBefore("\r\n\r\n").split("\n").forEach { line ->
        val l = line.trim()
        val idx = l.indexOf(':')
        // Splits at the first colon and lowercases the name; a repeated name appends its value
        // after a space.
        if (idx >= 0) map[l.substring(0, idx).lowercase()] = l.substring(idx + 1).trim().let { v -> map[l.substring(0, idx).lowercase()]?.let { old -> "$old $v" } ?: v }
    }
    return map
}

private fun parseReferences(raw: String?): List<String> =
    if (raw.isNullOrEmpty()) emptyList()
    else raw.split(Regex("\\s+")).map { EmailQuoteStrip.normalizeMessageId(it) }.filter { it.isNotEmpty() }

// An epoch result from a non-empty input is treated as a failed parse.
private fun parseInternalDate(s: String): Date? = runCatching {
    // Turning the first two hyphens into spaces lets Date(String) read the IMAP dd-Mon-yyyy form;
    // an exception falls back to parseMailDate.
    Date(s.replaceFirst("-", " ").replaceFirst("-", " "))
}.getOrNull()?.takeIf { !(it.time == 0L && s.isNotEmpty()) } ?: parseMailDate(s)

private fun parseMailDate(s: String?): Date? {
    if (s.isNullOrBlank()) return null
    val sd = s.trim()
    // A successful lenient parse returns from the function inside runCatching. Otherwise the
    // patterns are tried in order in UTC, giving null if none match.
    runCatching { return Date(sd) }
    return listOf("EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "dd-MMM-yyyy HH:mm:ss Z").firstNotNullOfOrNull { fmt ->
        runCatching { SimpleDateFormat(fmt, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(sd) }.getOrNull()
    }
}
