package ai.pellevio.threadpool.api

/** One Slack message in a draft. */
data class SlackDraftMessage(
    val user: String? = null,
    val name: String? = null,
    val text: String,
    val ts: String? = null,
    val kind: String? = null,
    val threadTs: String? = null,
    val seedNewTopic: Boolean = false,
)
