package ai.pellevio.threadpool.index

import ai.pellevio.threadpool.api.VertexClient

/**
 * Shared topic-index upsert path: validates embeddings and lands entries in
 * the local index via [TopicIndexDatabase].
 */
object TopicIndexWriter {

    /**
     * Title marker for entries whose plaintext is end-to-end encrypted.
     */
    const val E2EE_PLACEHOLDER: String = "[E2EE]"

    /**
     * Drops the write when `embedding.size != 768`; otherwise upserts the
     * entry into [db] under [spaceId].
     */
    fun upsert(
        db: TopicIndexDatabase,
        topicId: String,
        title: String,
        summary: String,
        embedding: List<Double>,
        entityKeys: List<String>,
        summaryHash: String?,
        spaceId: String,
        modelId: String = VertexClient.EMBED_MODEL,
    ) {
        if (embedding.size != VertexClient.EMBED_DIM) return
        db.upsert(
            spaceId = spaceId,
            entry = TopicIndexEntry(
                topicId = topicId,
                title = title,
                summary = summary,
                embedding = embedding.toDoubleArray(),
                summaryHash = summaryHash,
                modelId = modelId,
                entityKeys = entityKeys,
            ),
        )
    }

    /**
     * Sync-path counterpart to [upsert]. Takes a pre-built [TopicIndexEntry]
     * and lands it in the local index:
     *
     *  - When the entry's `summaryHash` matches the stored row for that
     *    topic, the upsert is a no-op.
     *  - When the incoming title is empty or [E2EE_PLACEHOLDER] and a row is
     *    already stored, the stored title (if real) and summary (if
     *    non-empty) are kept.
     */
    fun upsertFromSync(db: TopicIndexDatabase, entry: TopicIndexEntry, spaceId: String) {
        // No summaryHash → can't compare. Otherwise compare against the
        // stored row and skip when nothing moved.
        if (!entry.summaryHash.isNullOrEmpty()) {
            val existing = db.fetchOne(spaceId, entry.topicId)
            if (existing?.summaryHash == entry.summaryHash) return
        }

        // Placeholder or empty title: keep stored title/summary where
        // available. Embedding and entityKeys stay as received.
        val toUpsert = if (entry.title == E2EE_PLACEHOLDER || entry.title.isEmpty()) {
            val cached = db.fetchOne(spaceId, entry.topicId)
            if (cached != null) {
                entry.copy(
                    title = if (cached.title.isNotEmpty() && cached.title != E2EE_PLACEHOLDER) cached.title else entry.title,
                    summary = cached.summary.ifEmpty { entry.summary },
                )
            } else {
                entry
            }
        } else {
            entry
        }
        db.upsert(spaceId = spaceId, entry = toUpsert)
    }
}
