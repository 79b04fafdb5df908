package ai.pellevio.threadpool.api

import org.json.JSONObject

object VertexClient {
    // Each seeded thread becomes its own forced group, inheriting the title of the first
    // existing group that held any of its messages; the remaining groups keep what is left.
    private fun applySeedNewTopics(
        groups: List<TitleGroup>,
        messages: List<SlackDraftMessage>
    ): List<TitleGroup> {
        val mapped = groups.map { it.copy(forced = false) }
        val seeds = messages.filter { it.seedNewTopic || isCreateTopicCommand(it.text) }
        if (seeds.isEmpty()) return mapped
        val seedKeys = seeds
            .mapNotNull { m ->
                slackThreadKey(m.threadTs, m.ts).takeIf { it.isNotEmpty() }
            }
            .toSet()
        val forced = mutableListOf<TitleGroup>()
        val used = mutableSetOf<String>()
        for (key in seedKeys) {
            val ts = tsInThread(messages, key).filter { it !in used }
            if (ts.isEmpty()) continue
            used.addAll(ts)
            val inherited = mapped.firstOrNull { g ->
                g.ts.any { it in ts }
            }?.title
            val title = inherited ?: "Follow-up"
            forced += TitleGroup(title = title, ts = ts, note = null, forced = true)
        }
        val rest = mapped.mapNotNull { g ->
            val remaining = g.ts.filter { it !in used }
            if (remaining.isEmpty()) null else g.copy(ts = remaining, forced = false)
        }
        return forced + rest
    }

    private fun tsInThread(messages: List<SlackDraftMessage>, key: String): List<String> =
        messages.mapNotNull { m ->
            if (slackThreadKey(m.threadTs, m.ts) == key) m.ts else null
        }

    private fun slackThreadKey(threadTs: String?, ts: String?): String {
        val t = threadTs?.trim().orEmpty()
        if (t.isNotEmpty()) return t
        return ts?.trim().orEmpty()
    }

    private fun realPersonName(raw: String, selfName: String, selfSlackId: String): String? {
        val n = raw.trim()
        val lower = n.lowercase()
        if (n.isEmpty() || lower == "@user" || lower == "user") return null
        if (lower == "me" || lower == "myself" || n == selfSlackId) {
            return selfName.takeIf { it.isNotEmpty() }
        }
        return n
    }

    private fun mergePeople(
        gemini: List<Map<String, String>>,
        messages: List<SlackDraftMessage>,
        selfName: String,
        selfSlackId: String
    ): List<Map<String, String>> {
        val byName = linkedMapOf<String, MutableMap<String, String>>()
        for (m in messages) {
            val name = realPersonName(m.name ?: m.user ?: "", selfName, selfSlackId) ?: continue
            val key = name.lowercase()
            byName.getOrPut(key) {
                mutableMapOf(
                    "name" to name,
                    "involvement" to "in conversation",
                    "last_at" to (m.ts ?: ""),
                    "slack_user_id" to (m.user ?: "")
                )
            }
        }
        for (person in gemini) {
            val rawName = person["name"].orEmpty()
            val name = realPersonName(rawName, selfName, selfSlackId) ?: continue
            val key = name.lowercase()
            val row = byName.getOrPut(key) { mutableMapOf("name" to name) }
            row["name"] = name
            person["involvement"]?.takeIf { it.isNotEmpty() }?.let { row["involvement"] = it }
            person["last_at"]?.takeIf { it.isNotEmpty() }?.let { row["last_at"] = it }
        }
        return byName.values.map { it.toMap() }
    }

    private fun parseTopicRow(row: JSONObject): TopicSlice? {
        val title = row.optString("title", "").trim()
        val summary = row.optString("summary", "")
        if (title.isEmpty() && summary.isEmpty()) return null
        val people = jsonObjectList(row.optJSONArray("people")).mapNotNull { p ->
            val name = p.optString("name", "")
            if (name.isEmpty()) null else mapOf(
                "name" to name,
                "involvement" to p.optString("involvement", ""),
                "last_at" to p.optString("last_at", "")
            )
        }
        val statements = jsonObjectList(row.optJSONArray("statements")).mapNotNull s@{ s ->
            val what = s.optString("what", "").trim()
            if (what.isEmpty() || what.length > 420) return@s null
            val kind = s.optString("kind", "").lowercase()
            val kindOk = kind in setOf("commitment", "decision", "opinion", "ask", "action")
            mutableMapOf(
                "who" to s.optString("who", "unknown"),
                "when" to s.optString("when", ""),
                "what" to what
            ).also { m ->
                if (kindOk) m["kind"] = kind
                val ts = s.optString("ts", "")
                if (ts.isNotEmpty()) m["ts"] = ts
            }
        }
        return TopicSlice(
            title = title.ifEmpty { summary.take(80) },
            summary = summary,
            attention = row.optString("attention", "participated"),
            entityKeys = jsonStringList(row.optJSONArray("entity_keys")),
            people = people,
            statements = statements,
            blockedBy = jsonStringList(row.optJSONArray("blocked_by")),
            blocking = jsonStringList(row.optJSONArray("blocking"))
        )
    }

}
