// Stand-in for the ThreadPool backend's Edge Functions `me` and `spaces` (activate/create/delete/rename).
package stubs.backend

import kotlinx.serialization.json.JsonObject

object SpaceFunctions {
    val all: Map<String, Handler> = mapOf("me" to ::me, "spaces" to ::spaces)

    /** The user's spaces, the active one first (the app takes the first as active). */
    private fun list(u: User) = Accounts.spacesOf(u).sortedBy { if (it.id == u.activeSpaceId) 0 else 1 }
        .map { obj("id" to it.id, "name" to it.name) }

    private fun me(c: Call): JsonObject {
        c.allow("GET")
        return obj(
            "user" to obj("id" to c.user.id, "email" to c.user.email),
            "spaces" to list(c.user), "active_space_id" to c.user.activeSpaceId,
        )
    }

    private fun spaces(c: Call): JsonObject {
        c.allow("POST")
        val u = c.user
        fun own() = Accounts.spaces[c.need("id")]?.takeIf { it.ownerId == u.id } ?: throw StubError(404, "space not found")
        var created: Space? = null
        when (c.action) {
            "create" -> created = Accounts.createSpace(u, c.need("name").trim()).also { u.activeSpaceId = it.id }
            "activate" -> u.activeSpaceId = own().id
            "rename" -> own().name = c.need("name").trim()
            "delete" -> {
                Accounts.spaces.remove(own().id)
                if (Accounts.spaces[u.activeSpaceId] == null) u.activeSpaceId = Accounts.spacesOf(u).firstOrNull()?.id
            }
            else -> throw StubError(400, "unknown action")
        }
        return obj(
            "spaces" to list(u), "active_space_id" to u.activeSpaceId,
            "space" to created?.let { obj("id" to it.id, "name" to it.name) },
        )
    }
}
