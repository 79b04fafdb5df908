package ai.pellevio.threadpool.billing

import android.net.Uri

/**
 * Parses the threadpool://billing/return URI that a checkout session
 * returns to, telling whether it succeeded or was cancelled.
 */
object BillingReturn {
    enum class Outcome { SUCCESS, CANCEL }

    /**
     * These carry the query values outcome() recognises.
     */
    const val SUCCESS_URL = "threadpool://billing/return?billing=success"
    const val CANCEL_URL = "threadpool://billing/return?billing=cancel"

    fun outcome(uri: Uri): Outcome? {
        // Only a deep link addressed exactly at threadpool://billing/return
        // qualifies; anything else (including other app deep links) is not.
        if (uri.scheme != "threadpool" || uri.host != "billing" || uri.path != "/return") return null
        // Matching is case-insensitive; a missing or unrecognised billing value yields null, just
        // like a URI that isn't this deep link.
        return when (uri.getQueryParameter("billing")?.lowercase()) {
            "success" -> Outcome.SUCCESS
            "cancel" -> Outcome.CANCEL
            else -> null
        }
    }
}
