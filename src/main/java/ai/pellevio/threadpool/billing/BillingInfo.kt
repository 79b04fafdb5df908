package ai.pellevio.threadpool.billing

/**
 * A snapshot of the member's plan: the summary and quota lines to show,
 * why checkout is blocked (if it is), and whether the upgrade and
 * manage-subscription portal actions should be offered.
 */
data class BillingInfo(
    val planSummary: String = "",
    val quotaText: String = "",
    val blockedReason: String = "",
    val showUpgrade: Boolean = false,
    val showPortal: Boolean = false,
)
