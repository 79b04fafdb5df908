/*
 * Looks up past IMAP mail threads on the IO dispatcher and later loads their bodies for display.
 * search asks the server for headers sent before a cutoff, groups them into threads and records
 * each thread's uids in a caller-owned map keyed by place id. fetchItem reads uids back from that
 * same map, so it works only after search has filled it. Each call opens its own client and
 * disconnects it in a finally block.
 */
package ai.pellevio.threadpool.imap

import ai.pellevio.threadpool.topics.TopicHistoryService
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * History search + retrieval for IMAP: SEARCH returns headers only; the body
 * text is fetched on selection, then stitched into the
 * [TopicHistoryService.HistoryItem] shape.
 *
 * Only messages older than 14 days are searched.
 */
object ImapHistoryService {

    /** Fills [uidCache] with place id → member uids, so [fetchItem] never
     *  re-runs the SEARCH. */
    suspend fun search(
        settings: ImapConnectionSettings,
        password: String,
        subject: String,
        from: String,
        to: String,
        uidCache: MutableMap<String, List<Int>>
    ): List<TopicHistoryService.HistoryHit> = withContext(Dispatchers.IO) {
        // The cutoff is now minus SEARCH_DAYS days; with 14, a search on day 30 only matches mail
        // dated before day 16.
        val before = Date.from(Instant.now().minus(ImapIngestLocal.SEARCH_DAYS.toLong(), ChronoUnit.DAYS))
        val client = ImapClient(settings, password)
        try {
            client.connect()
            val headers = client.searchHistoryBefore(before, subject, from, to, maxResults = 20)
            // One hit per thread group; whenText is the newest member's date, or epoch 0 if a
            // group has no members.
            ImapThreading.group(headers).map { (root, members) ->
                val placeId = ImapThreading.placeId(root)
                // A later search overwrites the entry for the same place id, so fetchItem uses the
                // newest uids.
                uidCache[placeId] = members.map { it.uid }
                TopicHistoryService.HistoryHit(
                    platform = "imap",
                    itemId = placeId,
                    clip = members.firstOrNull()?.subject ?: root,
                    whenText = Instant.ofEpochMilli(members.maxOfOrNull { it.date.time } ?: 0).toString(),
                    who = members.firstOrNull()?.from ?: "",
                    placeLabel = members.firstOrNull()?.subject ?: root
                )
            }
        } finally {
            // Runs even when connect or the search throws.
            client.disconnect()
        }
    }

    /** Fetches the bodies of the cached thread members. */
    suspend fun fetchItem(
        settings: ImapConnectionSettings,
        password: String,
        itemId: String,
        uidCache: Map<String, List<Int>>
    ): TopicHistoryService.HistoryItem = withContext(Dispatchers.IO) {
        val uids = uidCache[itemId].orEmpty()
        // error throws IllegalStateException when the id was never cached or its uid list is
        // empty.
        if (uids.isEmpty()) error("IMAP thread not in cache — search again")
        val client = ImapClient(settings, password)
        try {
            client.connect()
            val bodies = client.fetchThread(uids)
            TopicHistoryService.HistoryItem(
                platform = "imap",
                itemId = itemId,
                title = bodies.firstOrNull()?.subject ?: itemId,
                null,
                messages = bodies.map {
                    // One message per fetched body, kept in the order fetchThread returns them.
                    TopicHistoryService.HistoryMessage(
                        who = it.from,
                        whenText = Instant.ofEpochMilli(it.date.time).toString(),
                        text = it.bodyText
                    )
                }
            )
        } finally {
            client.disconnect()
        }
    }
}
