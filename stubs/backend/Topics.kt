// Stand-in for the ThreadPool backend's topic store: the threads and topics that `topic-commit` writes, per
// space, and the rows the topic functions answer with. Threads arrive in plain text; a topic's title, summary
// and statements are end-to-end encrypted in `encryptedPayload`, which is stored as sent and never opened:
// rows of an encrypted topic carry the placeholder title "[E2EE]" with the payload, and the app decrypts it.
// The plain title/summary the app also sends are kept only for the server-side work (search, merge hints).
package stubs.backend

import java.util.UUID
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject

class ThreadRec(val id: String, val spaceId: String, var row: JsonObject, var topicId: String?)

class TopicRec(val id: String, val spaceId: String) {
    var title = ""
    var summary = ""
    var attention = "participated"
    var entityKeys = listOf<String>()
    var participants = listOf<JsonObject>()
    var places = listOf<JsonObject>()
    var blockedBy = listOf<String>()
    var blocking = listOf<String>()
    var embedding = listOf<Double>()
    var payload: String? = null
    var version = 0
    var summaryHash: String? = null
    var following = true
    var reviveOnActivity = true
    var updatedAt = ""
}

object Topics {
    val topics = linkedMapOf<String, TopicRec>()
    val threads = linkedMapOf<String, ThreadRec>()

    fun inSpace(space: Space): List<TopicRec> = topics.values.filter { it.spaceId == space.id }

    fun topic(c: Call, id: String): TopicRec =
        topics[id]?.takeIf { it.spaceId == c.space.id } ?: throw StubError(404, "topic not found")

    fun create(space: Space): TopicRec = TopicRec(UUID.randomUUID().toString(), space.id).also { topics[it.id] = it }

    fun threadsOf(t: TopicRec): List<ThreadRec> = threads.values.filter { it.topicId == t.id }

    /** Stores a thread row as sent, keyed by its platform item id within the space. */
    fun putThread(space: Space, row: JsonObject): ThreadRec {
        val item = row.s("platformItemId") ?: throw StubError(400, "platformItemId required")
        val rec = threads.values.firstOrNull { it.spaceId == space.id && it.row.s("platformItemId") == item }
            ?: ThreadRec(UUID.randomUUID().toString(), space.id, row, null).also { threads[it.id] = it }
        rec.row = row
        return rec
    }

    /** Marks a topic changed: a new `updatedAt` for index-sync, and an index-sync wake for the space's devices. */
    fun touch(t: TopicRec) {
        t.updatedAt = stamp()
        Accounts.spaces[t.spaceId]?.let { Wakes.request(it.ownerId, "index-sync") }
    }

    fun remove(t: TopicRec) {
        topics.remove(t.id)
        threads.values.filter { it.topicId == t.id }.forEach { it.topicId = null }
    }

    /** Title and summary as rows show them: the placeholder when the topic is encrypted. */
    fun shown(t: TopicRec): Pair<String, String> =
        if (t.version >= 1 && t.payload != null) "[E2EE]" to "" else t.title to t.summary

    fun lastActivity(t: TopicRec): String =
        threadsOf(t).mapNotNull { it.row.s("lastActivity") }.maxOrNull() ?: t.updatedAt

    fun name(p: JsonObject): String = (p.s("display_name") ?: p.s("displayName") ?: p.s("name")).orEmpty().trim()

    fun people(t: TopicRec): List<JsonObject> = t.participants.filter { name(it).isNotEmpty() }.map {
        JsonObject(it + ("display_name" to json(name(it))))
    }

    /** A topic row (TopicRow on the app's side); [detail] adds its threads and statements. */
    fun row(t: TopicRec, detail: Boolean = false): JsonObject {
        val (title, summary) = shown(t)
        val base = obj(
            "id" to t.id, "title" to title, "summary" to summary, "attention" to t.attention,
            "following" to t.following, "reviveOnActivity" to t.reviveOnActivity, "entityKeys" to t.entityKeys,
            "people" to people(t), "blockedBy" to t.blockedBy, "blocking" to t.blocking,
            "sourceLinks" to t.places, "sourceLinkCount" to t.places.size,
            "encryptionVersion" to t.version, "encryptedPayload" to t.payload,
            "lastActivity" to lastActivity(t),
        )
        if (!detail) return base
        val threadRows = threadsOf(t).map { th ->
            obj(
                "id" to th.id, "title" to th.row.s("title"), "summary" to th.row.s("summary"),
                "platform" to th.row.s("platform"), "lastActivity" to th.row.s("lastActivity"),
                "statements" to th.row.objs("statements"),
                "sourceLinks" to th.row.objs("links").map {
                    obj("url" to it.s("url"), "place_label" to th.row.s("placeLabel"), "place" to th.row.s("place"), "preview" to it.s("preview"))
                },
            )
        }
        return JsonObject(base + obj("threads" to threadRows, "statements" to threadsOf(t).flatMap { it.row.objs("statements") }))
    }

    fun cosine(a: List<Double>, b: List<Double>): Double {
        if (a.isEmpty() || a.size != b.size) return 0.0
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        return if (na == 0.0 || nb == 0.0) 0.0 else dot / (sqrt(na) * sqrt(nb))
    }

    /** The plain text the server may search: titles, summaries, keys, people and the threads' statements. */
    fun text(t: TopicRec): String = (listOf(t.title, t.summary) + t.entityKeys + t.participants.map(::name) +
        threadsOf(t).flatMap { th -> listOfNotNull(th.row.s("title"), th.row.s("summary")) + th.row.objs("statements").mapNotNull { it.s("what") } })
        .joinToString(" ")

    fun tokens(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }
}
