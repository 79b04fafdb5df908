/*
 * Carries topic fields, with people and statements as plain string maps.
 */
package ai.pellevio.threadpool.api

/**
 * Every field is required; none has a default.
 */
data class TopicSlice(
    val title: String,
    val summary: String,
    val attention: String,
    val entityKeys: List<String>,
    val people: List<Map<String, String>>,
    val statements: List<Map<String, String>>,
    val blockedBy: List<String>,
    val blocking: List<String>,
)
