package ai.pellevio.threadpool.ingest

/** A replay thread as written in a fixture: its vector comes from [embedGroup] (see [ClusterReplay.embedGroup]). */
data class ClusterReplayThreadSpec(
    val title: String,
    val summary: String? = null,
    val entityKeys: List<String>? = null,
    val lastActivity: String,
    val embedGroup: Int,
)
