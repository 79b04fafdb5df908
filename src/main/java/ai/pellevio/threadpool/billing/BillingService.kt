/*
 * Fetches the member's billing status through ThreadPoolAPI, parses it as JSON and turns it into a
 * display-ready BillingInfo. The plan label, price suffix, quota line and action flags each come
 * from optional fields with defaults. Any exception during the request or parsing returns a
 * BillingInfo whose summary is the error message.
 */
package ai.pellevio.threadpool.billing

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import org.json.JSONObject

/** Maps the billing status response into a [BillingInfo]; any failure becomes a summary carrying the error message. */
object BillingService {
    suspend fun load(auth: SupabaseAuthClient, session: AuthSession): BillingInfo = runCatching {
        val raw = ThreadPoolAPI.billing(auth, session)
        val json = JSONObject(raw)

        // Falls back from effective_plan to plan to "beta"; for example, {"plan":"free"} gives
        // "free".
        val effective = json.optString("effective_plan", json.optString("plan", "beta"))
        val comped = json.optBoolean("comped", false)
        // Unknown plan codes are shown as-is.
        val planLabel = mapOf(
            "beta" to if (comped) "Pilot (comped, full Pro)" else "Beta (full Pro, no charge)",
            "free" to "Free",
            "pro" to "Pro",
            "team" to "Team",
        )[effective] ?: effective
        val prices = json.optJSONObject("prices")
        var planSummary = planLabel
        // A monthly price is appended only after a yearly one; for example, yearly 96 and monthly
        // 10 on "pro" give "Pro · Pro is $96/yr or $10/mo".
        if (prices != null && prices.has("yearly_usd")) {
            planSummary += " · Pro is $" + prices.get("yearly_usd") + "/yr"
            if (prices.has("monthly_usd")) planSummary += " or $" + prices.get("monthly_usd") + "/mo"
        }

        val quotaText = if (json.has("retrieve_limit")) {
            val used = json.optInt("retrieve_used", 0)
            // getInt throws on a non-numeric limit, which turns the whole result into the error
            // summary.
            val limit = json.getInt("retrieve_limit")
            "Company retrieve (Ask + meeting HUD): $used / $limit this month. BYO key is unlimited."
        } else if (effective == "free") {
            "Slack only, 20 topics. Ask and meeting HUD are Pro."
        } else {
            ""
        }

        // The portal is offered only when stripe_customer_id is present and not JSON null.
        BillingInfo(
            planSummary = planSummary,
            quotaText = quotaText,
            blockedReason = json.optString("checkout_blocked_reason", ""),
            showUpgrade = json.optBoolean("checkout_live", false),
            showPortal = json.has("stripe_customer_id") && !json.isNull("stripe_customer_id"),
        )
    }.getOrElse { e ->
        BillingInfo(planSummary = e.message ?: "Billing unavailable")
    }
}
