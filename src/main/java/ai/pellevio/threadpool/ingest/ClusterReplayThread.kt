package ai.pellevio.threadpool.ingest

/** One thread fed to [ClusterReplay.replay], in [lastActivity] order. */
data class ClusterReplayThread(
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val lastActivity: String,
    val embedding: DoubleArray,
)
