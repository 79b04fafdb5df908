// Stand-in for the ThreadPool backend's `ask-retrieve` (the cards of the topics the app asks for, in the
// order of its cosines, or else the topics nearest the question by a term-vector cosine over their text, with
// the Slack names of their people) and `ask` (the same retrieval, answered from the topics' own statements).
package stubs.backend

import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject

object AskFunctions {
    val all: Map<String, Handler> = mapOf("ask-retrieve" to ::askRetrieve, "ask" to ::ask)

    private fun termCosine(a: List<String>, b: List<String>): Double {
        val va = a.groupingBy { it }.eachCount()
        val vb = b.groupingBy { it }.eachCount()
        val dot = va.entries.sumOf { (k, n) -> n * (vb[k] ?: 0) }.toDouble()
        return if (dot == 0.0) 0.0 else dot / (sqrt(va.values.sumOf { it * it }.toDouble()) * sqrt(vb.values.sumOf { it * it }.toDouble()))
    }

    /** The topics and cosines the question retrieves. */
    private fun retrieve(c: Call): List<Pair<TopicRec, Double>> {
        val question = c.need("question")
        val ids = c.body.strs("topicIds")
        val given = (c.body["cosines"] as? JsonObject)?.let { o -> o.keys.associateWith { o.num(it) ?: 0.0 } }.orEmpty()
        if (ids.isNotEmpty()) {
            return ids.mapNotNull { Topics.topics[it]?.takeIf { t -> t.spaceId == c.space.id } }
                .map { it to (given[it.id] ?: 0.0) }.sortedByDescending { it.second }
        }
        val words = Topics.tokens(question)
        return Topics.inSpace(c.space).map { it to termCosine(words, Topics.tokens(Topics.text(it))) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(6)
    }

    private fun card(t: TopicRec, cosine: Double): JsonObject {
        val (title, summary) = Topics.shown(t)
        val threads = Topics.threadsOf(t)
        return obj(
            "id" to t.id, "title" to title, "summary" to summary, "cosine" to cosine, "attention" to t.attention,
            "entityKeys" to t.entityKeys, "people" to t.participants.map(Topics::name).filter { it.isNotEmpty() },
            "statements" to threads.flatMap { it.row.objs("statements") },
            "sources" to t.places.map { obj("url" to it.s("url"), "preview" to it.s("preview")) },
            "threads" to threads.map { obj("id" to it.id, "title" to it.row.s("title")) },
            "encryptionVersion" to t.version, "encryptedPayload" to t.payload, "lastActivity" to Topics.lastActivity(t),
        )
    }

    private fun askRetrieve(c: Call): JsonObject {
        c.allow("POST")
        val hits = retrieve(c)
        val slackNames = hits.flatMap { (t, _) -> Topics.threadsOf(t).flatMap { it.row.objs("participants") } + t.participants }
            .mapNotNull { p -> (p.s("slack_user_id") ?: p.s("user_id"))?.takeIf { it.isNotEmpty() }?.let { it to Topics.name(p) } }
            .filter { it.second.isNotEmpty() }.toMap()
        return obj("cards" to hits.map { (t, cos) -> card(t, cos) }, "slackNames" to slackNames)
    }

    private fun ask(c: Call): JsonObject {
        c.allow("POST")
        val hits = retrieve(c)
        val words = Topics.tokens(c.need("question")).toSet()
        val cited = hits.flatMap { (t, _) -> Topics.threadsOf(t).flatMap { it.row.objs("statements") }.map { t to it } }
            .map { (t, s) -> Triple(t, s, Topics.tokens(s.s("what").orEmpty()).count { it in words }) }
            .filter { it.third > 0 }.sortedByDescending { it.third }.take(3)
        return obj(
            "none" to cited.isEmpty(),
            "answer" to cited.joinToString("\n") { (_, s, _) -> "${s.s("who") ?: "Someone"}: ${s.s("what")}" }.ifEmpty { null },
            "topics" to hits.map { (t, _) -> Topics.shown(t).let { (title, summary) -> obj("id" to t.id, "title" to title, "summary" to summary) } },
            "citations" to cited.map { (t, s, _) -> obj("topicId" to t.id, "quote" to s.s("what"), "who" to s.s("who"), "when" to s.s("when")) },
        )
    }
}
