package ai.pellevio.threadpool.settings

import kotlinx.serialization.Serializable

/**
 * Per-run record of a Slack sync: when it started and finished, which Vertex
 * model was used, and the [DebugPage]s it processed.
 */
@Serializable
data class SyncDebugLog(
    val startedAt: String,
    val finishedAt: String? = null,
    /** Vertex model id used for the run. */
    val vertexModel: String? = null,
    val pages: List<DebugPage> = emptyList(),
)
