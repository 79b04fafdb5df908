package ai.pellevio.threadpool.api

/**
 * One topic related to a person. involvement names the bucket the topic
 * belongs to.
 */
data class PersonTopicRow(
    val id: String,
    val title: String,
    val summary: String?,
    val personRelation: String,
    val involvement: String,
    val lastActivity: String,
    // Defaults describe a row without an encrypted payload.
    val encryptionVersion: Int = 0,
    val encryptedPayload: String? = null
)
