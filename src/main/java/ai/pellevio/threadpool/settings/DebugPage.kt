package ai.pellevio.threadpool.settings

import kotlinx.serialization.Serializable

/** One step of a traced sync: when it was reported and what it said. */
@Serializable
data class DebugPage(
    val at: String,
    val message: String,
)
