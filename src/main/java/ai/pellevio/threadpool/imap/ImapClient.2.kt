package ai.pellevio.threadpool.imap

import ai.pellevio.threadpool.google.EmailQuoteStrip
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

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
    parts += if (start == end) start.toString() else "$start:$end"
    return parts.joinToString(",")
}

fun imapQuote(s: String): String =
    "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

fun imapDate(date: Date): String {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }
    val day = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    val mon = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")[cal.get(Calendar.MONTH)]
    return "$day-$mon-${cal.get(Calendar.YEAR)}"
}

internal fun parseFetch(chunks: List<String>, includeBody: Boolean): List<ImapFetchedMessage> {
    val joined = chunks.joinToString("\n")
    return joined.split("*")
        .filter { it.contains("FETCH") }
        .mapNotNull { parseFetchBlock("*$it", includeBody) }
        .sortedBy { it.uid }
}

private fun parseFetchBlock(block: String, includeBody: Boolean): ImapFetchedMessage? {
    val uid = Regex("UID (\\d+)").find(block)?.groupValues?.get(1)?.toInt() ?: return null
    val flagged = block.contains("\\Flagged")
    val internalDate = Regex("INTERNALDATE \"([^\"]+)\"").find(block)?.groupValues?.get(1)?.let { parseInternalDate(it) } ?: Date()

    var bodyRaw = block
    if (includeBody) {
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
        sentAt = parseMailDate(headers["date"]) ?: internalDate,
        flagged = flagged,
        bodyText = bodyText,
    )
}

private fun extractPlainText(raw: String): String {
    val sep = raw.indexOf("\r\n\r\n")
    if (sep < 0) return EmailQuoteStrip.stripQuotedHistory(raw)
    val headers = raw.substring(0, sep).lowercase()
    val body = raw.substring(sep + 4)
    return when {
        headers.contains("text/plain") -> EmailQuoteStrip.stripQuotedHistory(decodeBody(body, raw.substring(0, sep)))
        headers.contains("text/html") || body.contains("<html") -> EmailQuoteStrip.htmlToText(body)
        else -> EmailQuoteStrip.stripQuotedHistory(body)
    }
}

private fun decodeBody(body: String, headers: String): String {
    val enc = headers.lowercase()
    return if ("quoted-printable" in enc) decodeQuotedPrintable(body) else body
}

private fun decodeQuotedPrintable(input: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < input.length) {
        val c = input[i]
        when {
            c == '=' && i + 2 < input.length -> {
                val hex = input.substring(i + 1, i + 3)
                val v = hex.toIntOrNull(16)
                if (v != null) { out.append(v.toChar()); i += 3 } else out.append(c).let { i++ }
            }
            c == '\r' || c == '\n' -> i++
            else -> { out.append(c); i++ }
        }
    }
    return out.toString()
}

private fun parseHeaders(raw: String): Map<String, String> {
    val map = mutableMapOf<String, String>()
    raw.split("\n").forEach { line ->
        val l = line.trim()
        val idx = l.indexOf(':')
        if (idx >= 0) map[l.substring(0, idx).lowercase()] = l.substring(idx + 1).trim().let { v -> map[l.substring(0, idx).lowercase()]?.let { old -> "$old $v" } ?: v }
    }
    return map
}

private fun parseReferences(raw: String?): List<String> =
    if (raw.isNullOrEmpty()) emptyList()
    else raw.split(Regex("\\s+")).map { EmailQuoteStrip.normalizeMessageId(it) }.filter { it.isNotEmpty() }

// An epoch result from a non-empty input is treated as a failed parse.
private fun parseInternalDate(s: String): Date? = runCatching {
    Date(s.replace("-", " "))
}.getOrNull()?.takeIf { !(it.time == 0L && s.isNotEmpty()) } ?: parseMailDate(s.replace("-", " "))

private fun parseMailDate(s: String?): Date? {
    if (s.isNullOrBlank()) return null
    val sd = s.trim()
    runCatching { return Date(sd) }
    return listOf("EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "dd-MMM-yyyy HH:mm:ss Z").firstNotNullOfOrNull { fmt ->
        runCatching { SimpleDateFormat(fmt, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(sd) }.getOrNull()
    }
}
