package ai.pellevio.threadpool.ingest

/** A thread from an index export, with its stored embedding. */
data class ClusterReplayExportThread(
    val title: String,
    val summary: String? = null,
    val entityKeys: List<String>? = null,
    val lastActivity: String,
    val embedding: List<Double>,
    val skipJiraSlack: Boolean = false,
)
