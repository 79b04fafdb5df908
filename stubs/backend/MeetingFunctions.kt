// Stand-in for the ThreadPool backend's `meeting-session`: the live cards a capturing device publishes for a
// meeting session (appended in order), which the user's companion device fetches; `clear` drops them.
package stubs.backend

import kotlinx.serialization.json.JsonObject

object MeetingFunctions {
    val all: Map<String, Handler> = mapOf("meeting-session" to ::meetingSession)
    private val sessions = mutableMapOf<Pair<String, String>, MutableList<JsonObject>>()

    private fun meetingSession(c: Call): JsonObject {
        c.allow("GET", "POST")
        val key = c.user.id to c.need("session_id")
        if (c.method == "GET") return obj("cards" to sessions[key].orEmpty())
        return when (c.action) {
            "publish" -> {
                val cards = sessions.getOrPut(key) { mutableListOf() }
                cards += c.body.objs("cards")
                obj("ok" to true, "count" to cards.size)
            }
            "clear" -> obj("ok" to true).also { sessions.remove(key) }
            else -> throw StubError(400, "unknown action")
        }
    }
}
