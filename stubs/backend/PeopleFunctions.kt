// Stand-in for the ThreadPool backend's `people` function: the people of a space's topics (GET: catalog with
// filter all/actionable/blocking/recent, search `q` and paging; `?id=`: one person's stats and topics by
// relation), each person's relation to a topic worked out as the app's PeopleFromTopics does.
package stubs.backend

import kotlinx.serialization.json.JsonObject

object PeopleFunctions {
    val all: Map<String, Handler> = mapOf("people" to ::people)
    private val aliases = setOf("me", "myself", "@user", "user")

    private class Hit(val topic: TopicRec, val p: JsonObject, val relation: String)

    private fun personId(p: JsonObject) = p.s("person_id") ?: p.s("personId") ?: Topics.name(p).lowercase()

    private fun relation(p: JsonObject, t: TopicRec): String {
        val n = Topics.name(p).lowercase()
        return when {
            p.s("relation") == "blocking" || t.blocking.any { it.trim().lowercase() == n } -> "needs_me"
            p.s("relation") == "blocked_by" || t.blockedBy.any { it.trim().lowercase() == n } -> "blocking_me"
            t.attention == "needs_me" || t.attention == "blocking_me" -> t.attention
            else -> "participated"
        }
    }

    private fun hits(c: Call): Map<String, List<Hit>> = Topics.inSpace(c.space).flatMap { t ->
        t.participants.filter { Topics.name(it).isNotEmpty() && Topics.name(it).lowercase() !in aliases }
            .distinctBy(::personId).map { Hit(t, it, relation(it, t)) }
    }.groupBy { personId(it.p) }

    private fun last(hits: List<Hit>) = hits.maxOfOrNull { maxOf(it.p.s("last_at").orEmpty(), Topics.lastActivity(it.topic)) }

    private fun people(c: Call): JsonObject {
        c.allow("GET")
        val byPerson = hits(c)
        c.query["id"]?.let { return detail(it, byPerson) }
        val words = Topics.tokens(c.query["q"].orEmpty())
        var rows = byPerson.map { (id, hits) ->
            val followed = hits.filter { it.topic.following }
            obj(
                "personId" to id, "displayName" to hits.map { Topics.name(it.p) }.maxBy { it.length },
                "needsMeCount" to followed.count { it.relation == "needs_me" },
                "blockingMeCount" to followed.count { it.relation == "blocking_me" },
                "participatedCount" to followed.count { it.relation == "participated" },
                "topicCount" to followed.size, "lastInteraction" to last(hits),
                "platforms" to hits.flatMap { h -> Topics.threadsOf(h.topic).mapNotNull { it.row.s("platform") } }.distinct(),
            )
        }.filter { r -> words.all { r.s("displayName").orEmpty().lowercase().contains(it) } }
        fun n(r: JsonObject, k: String) = r.num(k)?.toInt() ?: 0
        rows = when (c.query["filter"] ?: "all") {
            "actionable" -> rows.filter { n(it, "needsMeCount") + n(it, "blockingMeCount") > 0 }
            "blocking" -> rows.filter { n(it, "blockingMeCount") > 0 }
            else -> rows
        }
        rows = if (c.query["filter"] == "recent") rows.sortedByDescending { it.s("lastInteraction").orEmpty() }
        else rows.sortedWith(compareByDescending<JsonObject> { n(it, "needsMeCount") + n(it, "blockingMeCount") }.thenByDescending { it.s("lastInteraction").orEmpty() })
        val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 50)
        val offset = (c.query["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val slice = rows.drop(offset).take(limit)
        return obj("people" to slice, "total" to rows.size, "hasMore" to (offset + slice.size < rows.size))
    }

    private fun detail(idOrName: String, byPerson: Map<String, List<Hit>>): JsonObject {
        val needle = idOrName.trim().lowercase()
        val (id, hits) = byPerson.entries.firstOrNull { (id, hits) -> id.lowercase() == needle || hits.any { Topics.name(it.p).lowercase() == needle } }
            ?: throw StubError(404, "person not found")
        val followed = hits.filter { it.topic.following }
        fun rows(list: List<Hit>) = list.sortedByDescending { Topics.lastActivity(it.topic) }.map { h ->
            val (title, summary) = Topics.shown(h.topic)
            obj(
                "id" to h.topic.id, "title" to title, "summary" to summary, "personRelation" to h.relation,
                "involvement" to h.p.s("involvement"), "lastActivity" to Topics.lastActivity(h.topic),
                "encryptionVersion" to h.topic.version, "encryptedPayload" to h.topic.payload,
            )
        }
        return obj(
            "person" to obj(
                "id" to id, "displayName" to hits.map { Topics.name(it.p) }.maxBy { it.length },
                "stats" to obj(
                    "topicCount" to followed.size, "needsMeCount" to followed.count { it.relation == "needs_me" },
                    "blockingMeCount" to followed.count { it.relation == "blocking_me" }, "lastInteraction" to last(hits),
                ),
            ),
            "topics" to obj(
                "needsMe" to rows(followed.filter { it.relation == "needs_me" }),
                "blockingMe" to rows(followed.filter { it.relation == "blocking_me" }),
                "participated" to rows(followed.filter { it.relation == "participated" }),
                "unfollowed" to rows(hits.filter { !it.topic.following }),
            ),
        )
    }
}
