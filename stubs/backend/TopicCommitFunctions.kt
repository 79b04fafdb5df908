// Stand-in for the ThreadPool backend's `topic-commit`: stores the threads and topics an ingest sends (each
// topic attached to an existing one — forced, picked by the app, or the nearest by embedding cosine at or
// above `retrieve` — or created), answers one rollup hint per topic, and `rollup` writes a topic's new
// embedding and encrypted payload (the app sends the new title/summary only inside that payload).
package stubs.backend

import kotlinx.serialization.json.JsonObject

object TopicCommitFunctions {
    val all: Map<String, Handler> = mapOf("topic-commit" to ::commit)

    private fun union(a: List<String>, b: List<String>) = (a + b).distinct()

    private fun hit(t: TopicRec, cosine: Double) =
        obj("id" to t.id, "title" to t.title, "summary" to t.summary, "cosine" to cosine)

    private fun commit(c: Call): JsonObject {
        c.allow("POST")
        if (c.action == "rollup") return rollup(c)
        val space = c.space
        val retrieve = c.body.num("retrieve") ?: 0.74
        val forced = c.str("forceAttachTopicId")?.let { Topics.topic(c, it) }
        val sent = c.body.objs("threads").associate { it.s("platformItemId") to Topics.putThread(space, it) }
        val rollups = c.body.objs("topics").map { t ->
            val embedding = t.doubles("embedding")
            val near = Topics.inSpace(space).map { it to Topics.cosine(embedding, it.embedding) }.sortedByDescending { it.second }
            val gray = t.s("grayNeighborId")?.let { Topics.topics[it] }?.takeIf { it.spaceId == space.id }
            val picked = t.s("attachTopicId")?.let { Topics.topics[it] }?.takeIf { it.spaceId == space.id }
            val (target, reason) = when {
                forced != null -> forced to "forced"
                t.bool("forceNewTopic") == true -> null to "created"
                picked != null -> picked to (t.s("attachMatchReason") ?: "attached")
                gray == null && (near.firstOrNull()?.second ?: 0.0) >= retrieve -> near.first().first to "cosine"
                else -> null to "created"
            }
            val prior = target?.let { it.title to it.summary } ?: ("" to "")
            val topic = target ?: Topics.create(space).apply {
                title = t.s("title").orEmpty(); summary = t.s("summary").orEmpty()
                this.embedding = embedding
                payload = t.s("encryptedPayload"); version = t.num("encryptionVersion")?.toInt() ?: 0
                summaryHash = t.s("summaryHash")
            }
            topic.apply {
                attention = t.s("attention") ?: attention
                entityKeys = union(entityKeys, t.strs("entityKeys"))
                participants = (participants + t.objs("participants")).distinctBy { Topics.name(it).lowercase() }
                places = (places + t.objs("places")).distinct()
                blockedBy = union(blockedBy, t.strs("blockedBy"))
                blocking = union(blocking, t.strs("blocking"))
                if (!following && reviveOnActivity) following = true
            }
            t.strs("threadItemIds").forEach { sent[it]?.topicId = topic.id }
            Topics.touch(topic)
            obj(
                "id" to topic.id, "matched" to (target != null), "matchReason" to reason,
                "priorTitle" to prior.first, "priorSummary" to prior.second,
                "incomingTitle" to t.s("title"), "incomingSummary" to t.s("summary"),
                "memberSummaries" to Topics.threadsOf(topic).mapNotNull { it.row.s("summary") }.distinct(),
                "neighbors" to near.filter { it.first !== topic }.take(3).map { hit(it.first, it.second) },
                "grayNeighbor" to gray?.let { g -> hit(g, t.num("grayNeighborCosine") ?: Topics.cosine(embedding, g.embedding)) },
                "merged" to obj(
                    "entityKeys" to topic.entityKeys, "people" to topic.participants.map(Topics::name),
                    "blockedBy" to topic.blockedBy, "blocking" to topic.blocking, "sourceLinkCount" to topic.places.size,
                ),
            )
        }
        return obj("threads" to sent.size, "topics" to rollups.size, "rollups" to rollups)
    }

    private fun rollup(c: Call): JsonObject {
        val t = Topics.topic(c, c.need("topicId"))
        t.title = c.str("title") ?: t.title
        t.summary = c.str("summary") ?: t.summary
        c.body.doubles("embedding").takeIf { it.isNotEmpty() }?.let { t.embedding = it }
        c.str("encryptedPayload")?.let { t.payload = it; t.version = c.body.num("encryptionVersion")?.toInt() ?: 1 }
        t.summaryHash = c.str("summaryHash") ?: t.summaryHash
        Topics.touch(t)
        return obj("ok" to true, "topicId" to t.id)
    }
}
