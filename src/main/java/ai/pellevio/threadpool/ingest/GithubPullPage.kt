package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ChannelActiveTopic
import ai.pellevio.threadpool.api.SlackDraftMessage

/** One pulled place (a PR, issue, mail thread, chat space or doc) with its new messages and cursor. */
data class GithubPullPage(
    val status: String,
    val placeId: String,
    val title: String,
    val url: String,
    val messages: List<SlackDraftMessage>,
    val activeTopics: List<ChannelActiveTopic>,
    val lastTs: String,
    val selfLogin: String,
    val selfName: String,
    val starred: Boolean = false,
    val starredAt: String? = null,
)
