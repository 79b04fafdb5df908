package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.ingest.SlackChannelRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ThreadPoolAPIIngest(
    private val host: IngestionHost,
    private val client: HttpClient,
    private val scope: CoroutineScope,
    private val parentScope: CoroutineScope,
    private val channelFilters: ChannelFilters,
    private val googleCtx: GoogleCtx,
    private val jiraCtx: JiraCtx,
    private val slackCtx: SlackCtx,
    private val freshClaudeSessionId: () -> String,
    private val log: (String) -> Unit,
) {

    // Converts each place map into a JSON object; null values are skipped,
    // unknown value types are written as their string form.
    private fun placesToJson(places: List<Map<String, Any?>>): JsonArray =
        buildJsonArray {
            for (place in places) {
                add(buildJsonObject {
                    for ((k, v) in place) {
                        when (v) {
                            null -> Unit
                            is String -> put(k, v)
                            is Boolean -> put(k, v)
                            is Number -> put(k, v)
                            else -> put(k, v.toString())
                        }
                    }
                })
            }
        }

    // ── Results ───────────────────────────────────────────────────────
    data class GoogleDiscoverResult(
        val status: String,
        val places: List<SlackChannelRef>,
        val selfEmail: String,
        val selfName: String,
    )

    data class JiraDiscoverResult(
        val status: String,
        val issues: List<SlackChannelRef>,
        val selfAccountId: String,
        val selfName: String,
    )

    data class ResyncResult(
        val threads: Int,
        val topics: Int,
    )

    data class TopicMergeResult(
        val keepId: String,
        val memberSummaries: List<String>,
        val priorTitle: String,
        val priorSummary: String,
    )

}
