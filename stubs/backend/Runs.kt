// Stand-in for the ThreadPool backend's run bookkeeping: leases (one `topic-history` backfill per space, one
// run per `*-ingest` source and space, each expiring unless renewed) and the wakes that tell a user's other
// devices to pull the index (`index-sync-wake`) or to provision a new sibling (`sibling-provision-wake`).
// The `topic-history` function (claim/heartbeat/release) is here too.
package stubs.backend

import kotlinx.serialization.json.JsonObject

class Lease(val id: String, val userId: String, var expiresAt: Long)

object Leases {
    const val TTL = 300L
    private val held = mutableMapOf<String, Lease>()

    /** A new lease on [key], or null while another one is live. */
    fun claim(key: String, user: User): Lease? {
        if ((held[key]?.expiresAt ?: 0) > nowSeconds()) return null
        return Lease(token("lease_"), user.id, nowSeconds() + TTL).also { held[key] = it }
    }

    /** Renews the live lease on [key] ([leaseId] when given must be it); false when there is none. */
    fun renew(key: String, leaseId: String?): Boolean {
        val lease = held[key]?.takeIf { it.expiresAt > nowSeconds() && (leaseId == null || it.id == leaseId) } ?: return false
        lease.expiresAt = nowSeconds() + TTL
        return true
    }

    fun release(key: String, leaseId: String?) {
        if (leaseId == null || held[key]?.id == leaseId) held.remove(key)
    }
}

object Wakes {
    private val requested = mutableMapOf<Pair<String, String>, String>()
    private val acked = mutableMapOf<Triple<String, String, String>, String>()

    fun request(userId: String, kind: String) {
        requested[userId to kind] = stamp()
    }

    /** The pending wake of [kind] for the calling device (none once it acked a later one); `ack` acknowledges. */
    fun status(c: Call, kind: String): JsonObject {
        val device = Triple(c.user.id, kind, c.need("deviceFingerprint"))
        val now = stamp()
        if (c.body.bool("ack") == true) acked[device] = now
        val pending = requested[c.user.id to kind]?.takeIf { at -> acked[device].let { it == null || at > it } }
        return obj("requestedAt" to pending, "serverTime" to now)
    }
}

object HistoryFunctions {
    val all: Map<String, Handler> = mapOf("topic-history" to ::history)

    private fun history(c: Call): JsonObject {
        c.allow("POST")
        val key = "topic-history:${c.space.id}"
        return when (c.action) {
            "claim" -> Leases.claim(key, c.user)?.let { obj("leaseId" to it.id, "status" to "claimed") }
                ?: obj("status" to "already_running")
            "heartbeat" -> if (Leases.renew(key, c.need("leaseId"))) obj("ok" to true) else throw StubError(409, "lease expired")
            "release" -> obj("ok" to true).also { Leases.release(key, c.need("leaseId")) }
            else -> throw StubError(400, "unknown action")
        }
    }
}
