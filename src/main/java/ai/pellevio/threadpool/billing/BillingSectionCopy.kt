package ai.pellevio.threadpool.billing

object BillingSectionCopy {
    // An empty `summary` means the plan hasn't loaded yet, or loading it failed —
    // `loaded` tells the two apart.
    fun headline(summary: String, loaded: Boolean): String = when {
        // A whitespace-only summary is treated the same as an empty one.
        summary.isNotBlank() -> summary
        loaded -> "Billing unavailable"
        else -> "Loading plan…"
    }
}
