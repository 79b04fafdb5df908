package ai.pellevio.threadpool.ingest

/** Expected clustering: pairs of threads (matched by text) that must stay apart or land together. */
data class ClusterGoldSpec(
    val mustSplit: List<ClusterGoldPair> = emptyList(),
    val mustTogether: List<ClusterGoldPair> = emptyList(),
)

/** Two needles [a] and [b], or with [all] every thread that contains it. */
data class ClusterGoldPair(
    val a: String? = null,
    val b: String? = null,
    val all: String? = null,
)
