/*
 * Holds one topic record; its related lists all default to empty and nest source link, thread,
 * person and statement rows.
 */
package ai.pellevio.threadpool.api

/**
 * Callers must pass id, title, summary, attention, following, encryptionVersion and a nullable
 * encryptedPayload; reviveOnActivity defaults to true.
 */
data class TopicRow(
    val id: String,
    val title: String,
    val summary: String,
    val attention: String,
    val following: Boolean,
    val reviveOnActivity: Boolean = true,
    val entityKeys: List<String> = emptyList(),
    val people: List<String> = emptyList(),
    val sourcePlaces: List<String> = emptyList(),
    val blockedBy: List<String> = emptyList(),
    val blocking: List<String> = emptyList(),
    val sourceLinkCount: Int = 0,
    val sourceLinks: List<TopicSourceLinkRow> = emptyList(),
    val threads: List<TopicThreadRow> = emptyList(),
    val peopleDetail: List<TopicPersonRow> = emptyList(),
    val encryptionVersion: Int,
    val encryptedPayload: String?,
    val statements: List<TopicStatementRow> = emptyList(),
    val lastActivity: String = "",
)
