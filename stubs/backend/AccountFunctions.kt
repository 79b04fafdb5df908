// Stand-in for the ThreadPool backend's `vertex-session` (a short-lived Vertex AI token with the project,
// location and model the app calls; the Vertex stand-in takes any bearer token) and `billing` (the plan;
// unpaid unless a test calls BackendStub.setPaid; checkout and portal answer a URL).
package stubs.backend

import kotlinx.serialization.json.JsonObject

object AccountFunctions {
    val all: Map<String, Handler> = mapOf("vertex-session" to ::vertexSession, "billing" to ::billing)

    var vertexProject = "threadpool-stand-in"
    var vertexLocation = "us-central1"
    var vertexModel = "gemini-2.5-flash"

    private fun vertexSession(c: Call): JsonObject {
        c.allow("POST")
        return obj("accessToken" to token("ya29."), "expiresIn" to 600, "project" to vertexProject,
            "location" to vertexLocation, "model" to vertexModel)
    }

    private fun billing(c: Call): JsonObject {
        c.allow("GET", "POST")
        val u = c.user
        val customer = if (u.paid) "cus_${u.id}" else null
        if (c.method == "GET") {
            val plan = if (u.paid) "pro" else "free"
            return obj("plan" to plan, "effective_plan" to plan, "comped" to false,
                "checkout_live" to !u.paid, "stripe_customer_id" to customer)
        }
        val base = BackendStub.start()
        return when (c.action) {
            "checkout" -> {
                if (u.paid) throw StubError(409, "already subscribed")
                obj("url" to "$base/billing/checkout/${token("cs_")}")
            }
            "portal" -> obj("url" to "$base/billing/portal/${customer ?: throw StubError(400, "no subscription")}")
            else -> throw StubError(400, "unknown action")
        }
    }
}
