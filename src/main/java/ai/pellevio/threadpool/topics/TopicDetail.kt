/*
 * Holds everything shown for one topic: its identity, attention and follow state, links between
 * topics, and its source links, threads, people, statements and email skip senders.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.google.EmailSkipSender

/**
 * Only the first six fields and statements lack defaults; the other lists default to empty and
 * sourceLinkCount to zero.
 */
data class TopicDetail(
    val id: String,
    val title: String,
    val summary: String,
    val attention: String,
    val following: Boolean,
    val reviveOnActivity: Boolean,
    val lastActivity: String = "",
    val entityKeys: List<String> = emptyList(),
    val blockedBy: List<String> = emptyList(),
    val blocking: List<String> = emptyList(),
    val sourceLinkCount: Int = 0,
    val sourceLinks: List<TopicSourceLink> = emptyList(),
    val threads: List<TopicThreadDetail> = emptyList(),
    val people: List<TopicPersonDetail> = emptyList(),
    val statements: List<TopicStatement>,
    val emailSkips: List<EmailSkipSender> = emptyList()
)
