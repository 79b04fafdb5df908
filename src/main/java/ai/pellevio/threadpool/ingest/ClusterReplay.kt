/*
 * Replays thread clustering in memory and scores the result against gold pairs. The prepare
 * functions turn synthetic specs or exported rows into threads sorted by lastActivity. replay
 * walks that list once, attaching each thread to an existing cluster or opening a new one.
 * scoreGold then finds each gold thread by substring and compares the clusters whose members list
 * holds it, so it needs the same thread objects that were passed to replay.
 */
package ai.pellevio.threadpool.ingest

import kotlin.math.sqrt

/** Replays thread clustering in memory, without a database. */
object ClusterReplay {

    const val EMBED_DIM = 768

    data class GoldScore(
        val splitFail: List<String>,
        val togetherFail: List<String>,
    )

    /**
     * Gives a deterministic unit vector for a group number, so threads sharing a group get
     * identical embeddings and a cosine of 1.0 with each other; an all-zero vector is returned
     * unscaled to avoid dividing by zero.
     */
    fun embedGroup(group: Int): DoubleArray {
        val raw = DoubleArray(EMBED_DIM) { i ->
            kotlin.math.sin(group * 997.0 + i * 0.17)
        }
        val norm = sqrt(raw.sumOf { it * it })
        if (norm == 0.0) return raw
        return DoubleArray(EMBED_DIM) { raw[it] / norm }
    }

    /**
     * Missing summary or entity keys become empty, and sorting makes replay consume threads in
     * activity order.
     */
    fun prepareThreads(specs: List<ClusterReplayThreadSpec>): List<ClusterReplayThread> =
        specs.map { spec ->
            ClusterReplayThread(
                title = spec.title,
                summary = spec.summary.orEmpty(),
                entityKeys = spec.entityKeys.orEmpty(),
                lastActivity = spec.lastActivity,
                embedding = embedGroup(spec.embedGroup),
            )
        }.sortedBy { it.lastActivity }

    /**
     * Rows flagged skipJiraSlack are dropped, as are rows whose embedding length differs from
     * EMBED_DIM.
     */
    fun prepareExportThreads(raw: List<ClusterReplayExportThread>): List<ClusterReplayThread> =
        raw
            .filter { !it.skipJiraSlack && it.embedding.size == EMBED_DIM }
            .map { r ->
                ClusterReplayThread(
                    title = r.title,
                    summary = r.summary.orEmpty(),
                    entityKeys = r.entityKeys.orEmpty(),
                    lastActivity = r.lastActivity,
                    embedding = r.embedding.toDoubleArray(),
                )
            }
            .sortedBy { it.lastActivity }

    /**
     * For each thread a unique ticket-key match decides the cluster outright; otherwise the top
     * three clusters by cosine go to ChooseCluster.choose. When the resulting id matches no
     * cluster, a new cluster is numbered c1, c2 and so on in creation order.
     */
    fun replay(
        threads: List<ClusterReplayThread>,
        retrieve: Double = ChooseCluster.ATTACH_RETRIEVE,
        auto: Double = ChooseCluster.ATTACH_AUTO,
        lexical: Boolean = false,
    ): List<ClusterReplayCluster> {
        val clusters = mutableListOf<ClusterReplayCluster>()
        var n = 0
        for (t in threads) {
            val incomingKeys = t.entityKeys
            val tickets = ticketKeys(t.title, t.summary, incomingKeys)

            // Cluster keys are recomputed from the cluster's stored title, summary and keys on
            // every thread, so the cost grows with the cluster count.
            val keyHits = clusters.filter {
                tickets.any { k -> k in ticketKeys(it.title, it.summary, it.entityKeys) }
            }
            val attachId = when {
                // keyHits never repeats a cluster, so this means exactly one cluster shares a
                // ticket; zero or several hits fall through to the embedding choice.
                keyHits.map { it.id }.distinct().size == 1 -> keyHits[0].id
                else -> {
                    val neighbors = clusters
                        .filter { it.embedding.size == EMBED_DIM && t.embedding.size == EMBED_DIM }
                        .map { c ->
                            ChooseCluster.Neighbor(
                                c.id,
                                c.title,
                                c.summary,
                                ChooseCluster.cosine(t.embedding, c.embedding),
                                c.entityKeys,
                            )
                        }
                        .sortedByDescending { it.cosine }
                        .take(3)
                    // The last argument tells choose whether no cluster shared a ticket, as
                    // opposed to several doing so.
                    ChooseCluster.choose(
                        ChooseCluster.Incoming(t.title, t.summary, incomingKeys),
                        neighbors,
                        retrieve,
                        auto,
                        lexical,
                        keyHits.isEmpty(),
                    ).id
                }
            }

            val existing = clusters.find { it.id == attachId }
            if (existing != null) {
                // Only the member list grows; title, summary, keys and embedding stay those of the
                // founding thread.
                existing.members += t
            } else {
                n++
                clusters += ClusterReplayCluster(
                    id = "c$n",
                    title = t.title,
                    summary = t.summary,
                    entityKeys = ticketKeys(t.title, t.summary, incomingKeys),
                    embedding = t.embedding,
                    members = mutableListOf(t),
                )
            }
        }
        return clusters
    }

    /**
     * Each failure is recorded as a label; a side found in no thread gets a "(missing)" suffix.
     */
    fun scoreGold(
        threads: List<ClusterReplayThread>,
        clusters: List<ClusterReplayCluster>,
        gold: ClusterGoldSpec,
    ): GoldScore {
        val splitFail = mutableListOf<String>()
        val togetherFail = mutableListOf<String>()

        for (pair in gold.mustSplit) {
            val label = "${pair.a} | ${pair.b}"
            val a = threads.find { it.matches(pair.a ?: "") }
            val b = threads.find { it.matches(pair.b ?: "") }
            if (a == null || b == null) {
                splitFail += "$label (missing)"
                continue
            }
            // Two threads that belong to no cluster both give null, which compares equal and
            // counts as a split failure.
            if (clusterOf(clusters, a)?.id == clusterOf(clusters, b)?.id) {
                splitFail += label
            }
        }

        for (pair in gold.mustTogether) {
            val all = pair.all
            if (all != null) {
                // Fails when fewer than two threads match, or when the matched threads that sit in
                // clusters span a number of clusters other than one; threads in no cluster add
                // nothing to ids.
                val group = threads.filter { it.matches(all) }
                val ids = group.mapNotNull { clusterOf(clusters, it)?.id }.toSet()
                when {
                    group.size < 2 -> togetherFail += "$all (n=${group.size})"
                    ids.size != 1 -> togetherFail += "$all (${ids.size} clusters, n=${group.size})"
                }
            } else {
                val label = "${pair.a} | ${pair.b}"
                val a = threads.find { it.matches(pair.a ?: "") }
                val b = threads.find { it.matches(pair.b ?: "") }
                if (a == null || b == null) {
                    togetherFail += "$label (missing)"
                    continue
                }
                if (clusterOf(clusters, a)?.id != clusterOf(clusters, b)?.id) {
                    togetherFail += label
                }
            }
        }

        return GoldScore(splitFail, togetherFail)
    }

    /**
     * Case-sensitive substring search over title, summary and space-joined keys; find returns only
     * the first matching thread.
     */
    private fun ClusterReplayThread.matches(needle: String): Boolean {
        val blob = buildString {
            append(title)
            append('\n')
            append(summary)
            append('\n')
            append(entityKeys.joinToString(" "))
        }
        return blob.contains(needle)
    }

    private fun clusterOf(clusters: List<ClusterReplayCluster>, t: ClusterReplayThread): ClusterReplayCluster? =
        clusters.find { c -> t in c.members }

    /**
     * Ticket keys found in the title or summary win; entity keys are used only when the text has
     * none, and more than three of them yield an empty list, e.g. five keys give no ticket keys.
     */
    private fun ticketKeys(title: String, summary: String, entityKeys: List<String>): List<String> {
        val fromText = JiraSlackTickets.keys(listOf(title, summary))
        if (fromText.isNotEmpty()) return fromText
        val fromKeys = JiraSlackTickets.keys(entityKeys)
        return if (fromKeys.size > 3) emptyList() else fromKeys
    }
}
