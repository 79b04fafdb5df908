// Stand-in for the ThreadPool backend's `*-ingest` functions (slack, github, jira, gmail, docs, chat, imap):
// the run protocol of a device syncing a source into the space — `discover`/`claim` takes the source's run
// lease ("already running" while another run holds it), `register-places`/`register-channels`/`upsert_places`
// record the places with their cursors, `active-topics`/`pull_meta` answer the topics already holding a
// place's threads, `ack` moves a place's cursor, `done` ends the run, `resync` wipes the source's threads.
package stubs.backend

import kotlinx.serialization.json.JsonObject

object IngestFunctions {
    private class Source(val function: String, val listKey: String, val platforms: Set<String>, val credential: String?)
    private class Place(val id: String, var name: String?, var lastTs: String = "0", var backfillDone: Boolean = false)

    private val sources = listOf(
        Source("slack-ingest", "channels", setOf("slack"), "slack"),
        Source("github-ingest", "prs", setOf("github"), "github"),
        Source("jira-ingest", "issues", setOf("jira"), "jira"),
        Source("gmail-ingest", "threads", setOf("gmail", "email"), "google"),
        Source("docs-ingest", "files", setOf("gdocs", "docs"), "google"),
        Source("chat-ingest", "threads", setOf("gchat", "chat"), "google"),
        Source("imap-ingest", "threads", setOf("imap"), null),
    )
    val all: Map<String, Handler> = sources.associate { s -> s.function to { c: Call -> run(s, c) } }
    private val places = mutableMapOf<Pair<String, String>, LinkedHashMap<String, Place>>()

    private fun ref(p: Place) = obj(
        "id" to p.id, "name" to p.name, "lastTs" to p.lastTs, "backfillDone" to p.backfillDone,
        "oldest" to if (p.backfillDone) p.lastTs else "0",
    )

    private fun run(s: Source, c: Call): JsonObject {
        c.allow("POST")
        val space = c.space
        val known = places.getOrPut(space.id to s.function) { linkedMapOf() }
        val lease = "${s.function}:${space.id}"
        Leases.renew(lease, null)
        fun place() = c.need("placeId", "channel").let { id -> known.getOrPut(id) { Place(id, null) } }
        return when (c.action) {
            "discover", "claim" -> {
                val md = s.credential?.let { IntegrationFunctions.metadata(space, it) } ?: JsonObject(emptyMap())
                if (s.function == "jira-ingest" && md.objs("jira_projects").isEmpty()) return obj("status" to "no_projects")
                Leases.claim(lease, c.user) ?: throw StubError(409, "sync already running")
                obj(
                    "status" to "ok", s.listKey to known.values.map(::ref),
                    "selfLogin" to md.s("github_login"), "selfAccountId" to md.s("jira_account_id"),
                    "selfName" to (md.s("jira_display_name") ?: md.s("github_name") ?: md.s("google_name")),
                    "selfEmail" to (IntegrationFunctions.imapSettings(space)?.s("email")?.takeIf { s.credential == null }
                        ?: md.s("google_email") ?: md.s("email") ?: c.user.email),
                )
            }
            "register-places", "register-channels", "upsert_places" -> {
                val sent = (c.body.objs("places") + c.body.objs("channels")).mapNotNull { row ->
                    row.s("id")?.let { id -> known.getOrPut(id) { Place(id, null) }.also { p -> row.s("name")?.let { p.name = it } } }
                }
                val key = mapOf("register-channels" to "channels", "upsert_places" to "threads")[c.action] ?: "places"
                obj(key to sent.map(::ref))
            }
            "active-topics", "pull_meta" -> {
                val id = place().id
                val topics = Topics.threads.values.filter { it.spaceId == space.id && it.row.s("channel") == id }
                    .mapNotNull { Topics.topics[it.topicId] }.distinct().sortedByDescending(Topics::lastActivity).take(20)
                obj("activeTopics" to topics.map { t ->
                    val (title, summary) = Topics.shown(t)
                    obj(
                        "id" to t.id, "title" to title, "summary" to summary, "attention" to t.attention, "entityKeys" to t.entityKeys,
                        "participants" to Topics.people(t), "encryptedPayload" to t.payload, "encryptionVersion" to t.version,
                    )
                })
            }
            "ack" -> {
                val p = place()
                c.str("lastTs")?.let { p.lastTs = it }
                p.backfillDone = c.body.bool("backfillDone") ?: p.backfillDone
                obj("ok" to true, "place" to ref(p))
            }
            "done" -> obj("ok" to true).also { Leases.release(lease, null) }
            "resync" -> {
                val wiped = Topics.threads.values.filter {
                    it.spaceId == space.id && (it.row.s("platform") in s.platforms || it.row.s("channel") in known.keys)
                }
                val touched = wiped.mapNotNull { Topics.topics[it.topicId] }.toSet()
                wiped.forEach { Topics.threads.remove(it.id) }
                val emptied = touched.filter { Topics.threadsOf(it).isEmpty() }
                emptied.forEach(Topics::remove)
                (touched - emptied.toSet()).forEach(Topics::touch)
                known.values.forEach { it.lastTs = "0"; it.backfillDone = false }
                obj("threads" to wiped.size, "topics" to emptied.size)
            }
            else -> throw StubError(400, "unknown action")
        }
    }
}
