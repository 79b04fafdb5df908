package ai.pellevio.threadpool.ingest

/** A Slack channel with its sync cursor. */
data class SlackChannelRef(
    val id: String,
    val name: String?,
    val lastTs: String,
    val backfillDone: Boolean,
    val oldest: String,
)
