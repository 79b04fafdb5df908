package ai.pellevio.threadpool.api

/** 通知一覧の 1 行。 */
data class NotificationRow(
    val id: String,
    val title: String,
    val summary: String,
    val attention: String,
    val personName: String,
    val encryptionVersion: Int,
    val encryptedPayload: String?
)
