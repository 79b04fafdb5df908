package ai.pellevio.threadpool.api

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VertexClient {

    @Throws(JSONException::class)
    private fun parseJSONObject(text: String): JSONObject {
        decodeObject(text)?.let { return it }
        // Try to close truncated JSON and decode what we got.
        decodeObject(repairTruncatedJSON(text))?.let { return it }
        // Last resort: salvage titles, timestamps and indexes from the garbled text.
        return salvageTitleTopics(text)
    }

    private fun decodeObject(text: String): JSONObject? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        val raw = if (start >= 0 && end >= start) text.substring(start, end + 1) else text
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Closes an unfinished JSON object (open strings and brackets) so truncated responses can be decoded. */
    private fun repairTruncatedJSON(text: String): String {
        var s = text.trim()
        s.indexOf('{').takeIf { it >= 0 }?.let { s = s.substring(it) }
        // Drop a dangling partial field that follows the last complete value.
        val lastComma = s.lastIndexOf(',')
        if (lastComma >= 0) {
            val tail = s.substring(lastComma + 1).trim()
            if (!tail.contains('}') && !tail.contains(']')) s = s.substring(0, lastComma)
        }
        // Close an open string, then any open arrays and objects.
        var inString = false
        var escaped = false
        for (ch in s) {
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> inString = !inString
            }
        }
        if (inString) s += "\""
        var depthArr = 0
        var depthObj = 0
        escaped = false
        inString = false
        for (ch in s) {
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> inString = !inString
                !inString -> when (ch) {
                    '[' -> depthArr++
                    ']' -> depthArr--
                    '{' -> depthObj++
                    '}' -> depthObj--
                }
            }
        }
        repeat(depthArr) { s += "]" }
        repeat(depthObj) { s += "}" }
        return s
    }

    /** Last-resort salvage: extract "title", "message_ts" and "i" per topic via regex. */
    @Throws(JSONException::class)
    private fun salvageTitleTopics(text: String): JSONObject {
        val titleRe = Regex("\"title\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        val topics = JSONArray()
        for (match in titleRe.findAll(text)) {
            val title = match.groupValues[1]
            // message_ts and i values come after the title.
            val rest = text.substring(match.range.last + 1)
            topics.put(JSONObject().put("title", title).put("message_ts", JSONArray(salvageTimestamps(rest))).put("i", JSONArray(salvageIndexes(rest))))
        }
        return if (topics.length() == 0) JSONObject() else JSONObject().put("topics", topics)
    }

    private fun salvageIndexes(rest: String): List<Int> {
        val key = rest.indexOf("\"i\"").takeIf { it >= 0 } ?: return emptyList()
        val rb = rest.substring(key + 3)
        val open = rb.indexOf('[').takeIf { it >= 0 } ?: return emptyList()
        val close = rb.indexOf(']', open + 1).let { if (it >= 0) it else rb.length }
        return rb.substring(open + 1, close).split(Regex("[^0-9]+")).mapNotNull { it.toIntOrNull() }
    }

    private fun salvageTimestamps(rest: String): List<String> {
        // Read only up to the closing bracket so timestamps of later topics are not picked up.
        val key = rest.indexOf("\"message_ts\"").takeIf { it >= 0 } ?: return emptyList()
        val rb = rest.substring(key + "\"message_ts\"".length)
        val open = rb.indexOf('[').takeIf { it >= 0 } ?: return emptyList()
        val close = rb.indexOf(']', open + 1).let { if (it >= 0) it else rb.length }
        return Regex("\"(\\d+\\.\\d+)\"").findAll(rb.substring(open + 1, close)).map { it.groupValues[1] }.toList()
    }

    private fun jsonStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.takeIf(String::isNotEmpty) }
    }

    private fun jsonIntList(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { idx ->
            when (val v = arr.opt(idx)) {
                is Number -> v.toInt()
                else -> v?.toString()?.toIntOrNull()
            }
        }
    }

    private fun jsonObjectList(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * Grabs Jira-style keys out of the given texts, in order of first appearance.
     * Captures the key shape (uppercase project + digits) — it does NOT need to be known.
     */
    private fun jiraKeys(texts: List<String>): List<String> {
        // Project prefix: an uppercase-led token of 2 to 10 chars.
        val re = Regex("\\b[A-Z][A-Z0-9]{1,9}-\\d+\\b")
        val seen = linkedSetOf<String>()
        for (text in texts) for (match in re.findAll(text)) seen += match.value
        return seen.toList()
    }

    data class BelongToTopicResult(val belong: Boolean, val reason: String)

    private data class TitleGroup(
        val title: String,
        val ts: List<String>,
        val existingId: String?,
        val forceNew: Boolean = false,
    )
}
