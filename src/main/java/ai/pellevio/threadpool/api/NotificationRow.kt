package ai.pellevio.threadpool.api

/** One row of the notification list. */
data class NotificationRow(
    val id: String,
    val title: String,
    val summary: String,
    val attention: String,
    val personName: String,
    val encryptionVersion: Int,
    val encryptedPayload: String?
)
