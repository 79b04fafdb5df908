// Stand-in for the ThreadPool backend's `topics` function (GET: the catalog with filter, search `q` and
// limit/offset paging; POST actions detail, follow, merge, split, index-sync, index-sync-wake and
// sibling-provision-wake) and `notifications` (the followed topics, latest activity first).
package stubs.backend

import kotlinx.serialization.json.JsonObject

object TopicFunctions {
    val all: Map<String, Handler> = mapOf("topics" to ::topics, "notifications" to ::notifications)
    private val attentions = setOf("needs_me", "blocking_me", "participated")

    private fun topics(c: Call): JsonObject {
        c.allow("GET", "POST")
        if (c.method == "GET") return catalog(c)
        return when (c.action) {
            "detail" -> obj("topic" to Topics.row(Topics.topic(c, c.need("topicId")), detail = true))
            "follow" -> {
                val t = Topics.topic(c, c.need("topicId"))
                t.following = c.body.bool("following") ?: throw StubError(400, "following required")
                c.body.bool("reviveOnActivity")?.let { t.reviveOnActivity = it }
                obj("ok" to true)
            }
            "merge" -> merge(c)
            "split" -> split(c)
            "index-sync" -> indexSync(c)
            "index-sync-wake" -> Wakes.status(c, "index-sync")
            "sibling-provision-wake" -> Wakes.status(c, "sibling-provision")
            else -> throw StubError(400, "unknown action")
        }
    }

    private fun page(rows: List<JsonObject>, c: Call, key: String, defaultLimit: Int): JsonObject {
        val limit = (c.query["limit"]?.toIntOrNull() ?: c.body.num("limit")?.toInt() ?: defaultLimit).coerceIn(1, 200)
        val offset = (c.query["offset"]?.toIntOrNull() ?: c.body.num("offset")?.toInt() ?: 0).coerceAtLeast(0)
        val slice = rows.drop(offset).take(limit)
        return obj(key to slice, "total" to rows.size, "hasMore" to (offset + slice.size < rows.size))
    }

    private fun catalog(c: Call): JsonObject {
        val filter = c.query["filter"] ?: "all"
        val words = Topics.tokens(c.query["q"].orEmpty())
        val rows = Topics.inSpace(c.space).filter { t ->
            when (filter) {
                "all" -> true
                "following" -> t.following
                "unfollowed" -> !t.following
                in attentions -> t.attention == filter
                else -> throw StubError(400, "unknown filter")
            }
        }.filter { t -> Topics.tokens(Topics.text(t)).toSet().containsAll(words) }
            .sortedByDescending(Topics::lastActivity).map { Topics.row(it) }
        return page(rows, c, "topics", 20)
    }

    private fun merge(c: Call): JsonObject {
        val keep = Topics.topic(c, c.need("keepId"))
        val drop = Topics.topic(c, c.need("dropId"))
        if (keep === drop) throw StubError(400, "cannot merge a topic into itself")
        Topics.threadsOf(drop).forEach { it.topicId = keep.id }
        keep.entityKeys = (keep.entityKeys + drop.entityKeys).distinct()
        keep.participants = (keep.participants + drop.participants).distinctBy { Topics.name(it).lowercase() }
        keep.places = (keep.places + drop.places).distinct()
        keep.blockedBy = (keep.blockedBy + drop.blockedBy).distinct()
        keep.blocking = (keep.blocking + drop.blocking).distinct()
        Topics.remove(drop)
        Topics.touch(keep)
        return obj(
            "keepId" to keep.id, "priorTitle" to keep.title, "priorSummary" to keep.summary,
            "memberSummaries" to Topics.threadsOf(keep).mapNotNull { it.row.s("summary") }.distinct(),
        )
    }

    /** Moves some of a topic's threads into a new topic, titled from its first thread until the app rolls it up. */
    private fun split(c: Call): JsonObject {
        val source = Topics.topic(c, c.need("sourceId"))
        val ids = c.body.strs("threadIds").toSet()
        val members = Topics.threadsOf(source)
        val moving = members.filter { it.id in ids }
        if (moving.isEmpty() || moving.size != ids.size || moving.size == members.size) {
            throw StubError(400, "threadIds must be some, not all, of the topic's threads")
        }
        val first = moving.first().row
        val fresh = Topics.create(Accounts.spaces.getValue(source.spaceId)).apply {
            title = first.s("title").orEmpty()
            summary = moving.mapNotNull { it.row.s("summary") }.joinToString("\n\n")
            attention = first.s("attention") ?: source.attention
            entityKeys = moving.flatMap { it.row.strs("entityKeys") }.distinct()
            participants = moving.flatMap { it.row.objs("participants") }.distinctBy { Topics.name(it).lowercase() }
            embedding = moving.map { it.row.doubles("embedding") }.filter { it.isNotEmpty() }.let { vs ->
                if (vs.isEmpty()) emptyList() else vs.first().indices.map { i -> vs.sumOf { it[i] } / vs.size }
            }
        }
        moving.forEach { it.topicId = fresh.id }
        Topics.touch(fresh)
        Topics.touch(source)
        return obj("sourceId" to source.id, "newId" to fresh.id, "priorTitle" to source.title, "priorSummary" to source.summary)
    }

    /** Index entries (topics with an embedding) changed after `since`, oldest change first. */
    private fun indexSync(c: Call): JsonObject {
        val since = c.str("since").orEmpty()
        val changed = Topics.inSpace(c.space).filter { it.embedding.isNotEmpty() && it.updatedAt > since }.sortedBy { it.updatedAt }
        val entries = changed.map { t ->
            val (title, summary) = Topics.shown(t)
            obj(
                "topicId" to t.id, "title" to title, "summary" to summary, "embedding" to t.embedding,
                "summaryHash" to t.summaryHash, "modelId" to "text-embedding-004", "entityKeys" to t.entityKeys,
                "updatedAt" to t.updatedAt,
            )
        }
        return JsonObject(page(entries, c, "entries", 100) + obj("latestUpdatedAt" to changed.lastOrNull()?.updatedAt))
    }

    private fun notifications(c: Call): JsonObject {
        c.allow("GET")
        val rows = Topics.inSpace(c.space).filter { it.following }.sortedByDescending(Topics::lastActivity).take(50).map { t ->
            val (title, summary) = Topics.shown(t)
            val person = t.participants.filter { Topics.name(it).isNotEmpty() }.maxByOrNull { it.s("last_at") ?: it.s("lastAt").orEmpty() }
            // The person the attention is about (who blocks me / whom I block), else the latest to speak.
            val named = (if (t.attention == "blocking_me") t.blockedBy else t.blocking).firstOrNull()
            obj(
                "id" to t.id, "title" to title, "summary" to summary, "attention" to t.attention,
                "personName" to (named ?: person?.let(Topics::name).orEmpty()),
                "encryptionVersion" to t.version, "encryptedPayload" to t.payload,
            )
        }
        return obj("notifications" to rows)
    }
}
