package ai.pellevio.threadpool.ask

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toAskChatCitations(): List<AskChatCitation> {
    val topics = optJSONArray("topics") ?: JSONArray()
    val titleById = buildMap {
        for (i in 0 until topics.length()) {
            val topic = topics.optJSONObject(i) ?: continue
            val id = topic.optString("id", "")
            if (id.isNotEmpty()) put(id, topic.optString("title", "Topic"))
        }
    }
    val arr = optJSONArray("citations") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val topicId = o.optString("topicId", "")
            val quote = o.optString("quote", "").trim()
            if (topicId.isEmpty() || quote.isEmpty()) continue
            // Encrypted placeholder titles fall back to the topic list, then to a generic label.
            val title = o.optString("title").takeIf { it.isNotEmpty() && it != "[E2EE]" }
                ?: titleById[topicId]?.takeIf { it != "[E2EE]" } ?: "Topic"
            add(
                AskChatCitation(
                    topicId = topicId,
                    topicTitle = title,
                    quote = quote,
                    who = o.optString("who", "unknown"),
                    whenText = o.optString("when", ""),
                    url = o.optString("url", "").takeIf { it.isNotEmpty() },
                )
            )
        }
    }
}

fun JSONObject.toAskChatTopics(): List<AskChatTopicRef> {
    val arr = optJSONArray("topics") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            if (id.isEmpty()) continue
            add(AskChatTopicRef(topicId = id, title = o.optString("title", "Topic")))
        }
    }
}

fun JSONObject.toAskChatActions(): List<AskChatAction> {
    val arr = optJSONArray("actions") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            add(
                AskChatAction(
                    type = o.optString("type", ""),
                    keepId = o.optString("keepId", "").ifEmpty { null },
                    dropId = o.optString("dropId", "").ifEmpty { null },
                    keepTitle = o.optString("keepTitle", "").ifEmpty { null },
                    dropTitle = o.optString("dropTitle", "").ifEmpty { null },
                    topicId = o.optString("topicId", "").ifEmpty { null },
                    topicTitle = o.optString("topicTitle", "").ifEmpty { null },
                    threadIds = o.optJSONArray("threadIds")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    } ?: emptyList(),
                    threadTitles = o.optJSONArray("threadTitles")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    } ?: emptyList(),
                    newTitle = o.optString("newTitle", "").ifEmpty { null },
                    reason = o.optString("reason", "").ifEmpty { null },
                    candidateIds = o.optJSONArray("candidateIds")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    },
                    candidateTitles = o.optJSONArray("candidateTitles")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    },
                    candidateSummaries = o.optJSONArray("candidateSummaries")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    },
                )
            )
        }
    }
}
