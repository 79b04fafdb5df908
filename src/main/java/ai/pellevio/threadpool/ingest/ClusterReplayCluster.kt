package ai.pellevio.threadpool.ingest

/** A topic formed during a replay: its first thread's title, summary and vector, and the threads attached to it. */
data class ClusterReplayCluster(
    val id: String,
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val embedding: DoubleArray,
    val members: MutableList<ClusterReplayThread>,
)
