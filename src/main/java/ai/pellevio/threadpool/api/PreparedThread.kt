/*
 * Carries one thread's prepared fields as an immutable data value; only platform has a default, so
 * every other field must be passed when it is built.
 */
package ai.pellevio.threadpool.api

/**
 * Generated equality compares every field, the embedding list included; permalink is the only
 * field that accepts null.
 */
data class PreparedThread(
    // Defaults to 'slack'.
    val platform: String = "slack",
    val platformItemId: String,
    val channel: String,
    val permalink: String?,
    val kind: String,
    val title: String,
    val summary: String,
    val attention: String,
    val participants: List<Map<String, String>>,
    val statements: List<Map<String, String>>,
    val entityKeys: List<String>,
    val lastActivity: String,
    val place: String,
    val placeLabel: String,
    val blockedBy: List<String>,
    val blocking: List<String>,
    val embedding: List<Double>,
    val links: List<Map<String, String>>,
)
