package ai.pellevio.threadpool.api

/**
 * Only forceNewTopic and the attach and gray-neighbor hints have defaults, so callers may omit
 * them; place map values are Any? and may hold null.
 */
data class PreparedTopic(
    val title: String,
    val summary: String,
    val attention: String,
    val entityKeys: List<String>,
    val participants: List<Map<String, String>>,
    val places: List<Map<String, Any?>>,
    val threadItemIds: List<String>,
    val blockedBy: List<String>,
    val blocking: List<String>,
    val embedding: List<Double>,
    val forceNewTopic: Boolean = false,
    // Hint to attach into an existing topic, with the reason for the match.
    val attachTopicId: String? = null,
    val attachMatchReason: String? = null,
    // Gray-zone neighbor topic id and its cosine; null when absent.
    val grayNeighborId: String? = null,
    val grayNeighborCosine: Double? = null,
)
