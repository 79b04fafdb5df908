/*
 * Holds one page of channel messages and active topics, along with paging state and the caller's
 * own Slack identity.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.ChannelActiveTopic
import ai.pellevio.threadpool.api.SlackDraftMessage

/**
 * Of all the fields, only channelName and nextCursor may be null.
 */
data class SlackPullPage(
    val status: String,
    val channel: String,
    val channelName: String?,
    val messages: List<SlackDraftMessage>,
    val activeTopics: List<ChannelActiveTopic>,
    val lastTs: String,
    val hasMore: Boolean,
    val nextCursor: String?,
    val backfillDone: Boolean,
    val selfSlackId: String,
    val selfSlackName: String,
    val teamUrl: String
)
