/*
 * Runs a bounded tool-calling loop that searches connected platforms for older messages belonging
 * to one topic, then ingests the ones that pass a belong gate. `run` claims a lease from the
 * `Environment`, hands it to `executeRun`, and releases it in a `finally` block. Each round, the
 * caller's `nextAction` gets the round number, the remaining ingest budget and the transcript so
 * far, and returns an `AgentAction`; `parseAction` can build one from a JSON reply to
 * `buildAgentPrompt`. `executeRun` dispatches on the tool name and enforces per-platform search
 * caps and an overall ingest cap. It appends each outcome to the transcript so later rounds see
 * it, and returns the counts of ingested items, skipped items and searches.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.auth.AuthException
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.ProtocolException
import java.security.NoSuchAlgorithmException

/**
 * Agentic search loop — claims a lease, asks [nextAction] for one tool call per round
 * over the 14d-ago-only tool set, ingests accepted hits, releases the lease.
 */
object TopicHistoryAgent {

    /**
     * Upper bound on loop iterations; a skipped search, a gate rejection or an unknown tool still
     * uses up a round, because `continue` advances the `for` loop.
     */
    const val MAX_TOOL_ROUNDS = 6
    /**
     * Counted per key in `searchByPlatform`; the counter is bumped only after the connection, cap
     * and empty-query checks pass, so rejected attempts are free but searches that throw still
     * count.
     */
    const val MAX_SEARCH_PER_PLATFORM = 4
    /**
     * Only successful commits count toward this cap; once it is reached, the loop stops before
     * asking `nextAction` again.
     */
    const val MAX_INGESTS = 8
    /**
     * Appears only in the prompt text; `executeRun` itself does no date filtering.
     */
    const val EXCLUDE_DAYS = 14

    /**
     * Side effects the loop depends on. Exceptions from `search`, `imapSearch`, `fetch`,
     * `belongToTopic` and `commitIngest` are caught per action, except `CancellationException`;
     * `log`, `getConnectedPlatforms` and `getImapAvailable` are called unguarded, so their
     * failures end the run (after the lease is released).
     */
    interface Environment {
        /** Claims a lease for this run; returns its leaseId. */
        suspend fun claimLease(): String
        suspend fun releaseLease(leaseId: String)
        fun log(line: String)
        fun getConnectedPlatforms(): Set<String>
        fun getImapAvailable(): Boolean
        @Throws(MalformedURLException::class, ProtocolException::class)
        suspend fun search(platform: String, query: String, leaseId: String): List<TopicHistoryService.HistoryHit>
        suspend fun imapSearch(subject: String?, from: String?, to: String?): List<TopicHistoryService.HistoryHit>
        @Throws(AuthException::class, MalformedURLException::class, ProtocolException::class)
        suspend fun fetch(platform: String, itemId: String, leaseId: String): TopicHistoryService.HistoryItem
        /** Belong-to-topic gate; returns whether the item belongs and the reason. */
        suspend fun belongToTopic(
            topic: TopicHistoryService.TopicCard,
            item: TopicHistoryService.HistoryItem
        ): Pair<Boolean, String>
        /** Writes the item into the topic; returns whether the commit succeeded. */
        @Throws(NoSuchAlgorithmException::class)
        suspend fun commitIngest(
            topic: TopicHistoryService.TopicCard,
            platform: String,
            item: TopicHistoryService.HistoryItem
        ): Boolean
    }

    /**
     * One tool call; each tool reads only its own fields: `query` for the search tools,
     * `subject`/`from`/`to` for `search_imap`, `platform`/`itemId` for `ingest_item`, and
     * `summary` for `finish`.
     */
    data class AgentAction(
        val tool: String,
        val query: String? = null,
        val platform: String? = null,
        val itemId: String? = null,
        val subject: String? = null,
        val from: String? = null,
        val to: String? = null,
        val summary: String? = null
    )

    /**
     * A missing `"tool"` key becomes `"finish"`, so a reply without a tool ends the run; trimming
     * and lowercasing turn `" Search_Slack "` into `"search_slack"`. Absent keys give `""` from
     * `optString`, which `takeIf` maps to null.
     */
    fun parseAction(obj: JSONObject): AgentAction = AgentAction(
        tool = obj.optString("tool", "finish").trim().lowercase(),
        query = obj.optString("query").takeIf { it.isNotEmpty() },
        platform = obj.optString("platform").takeIf { it.isNotEmpty() },
        itemId = obj.optString("itemId").takeIf { it.isNotEmpty() },
        subject = obj.optString("subject").takeIf { it.isNotEmpty() },
        from = obj.optString("from").takeIf { it.isNotEmpty() },
        to = obj.optString("to").takeIf { it.isNotEmpty() },
        summary = obj.optString("summary").takeIf { it.isNotEmpty() }
    )

    fun buildAgentPrompt(
        topic: TopicHistoryService.TopicCard,
        connected: String,
        imapAvailable: Boolean,
        transcript: String,
        round: Int,
        ingestsLeft: Int
    ): String {
        // Caps people at 8 and places at 6, while entity keys go in uncapped; with 10 people, only
        // the first 8 are listed.
        val people = topic.people.take(8).joinToString(", ")
        val keys = topic.entityKeys.joinToString(", ")
        val places = topic.sourcePlaces.take(6).joinToString("; ")
        // The IMAP tool is only advertised when IMAP is configured; otherwise its slot in the
        // template collapses to an empty line.
        val imapLine = if (imapAvailable) {
            """{"tool":"search_imap","subject":"…","from":"…","to":"…"}"""
        } else {
            ""
        }
        return """
            You search connected services for messages OLDER than $EXCLUDE_DAYS days that belong to ONE open topic.
            Incremental sync already owns the last $EXCLUDE_DAYS days — do not search recent mail.

            Topic: ${topic.title}
            Summary: ${topic.summary}
            Entity keys: ${keys.ifEmpty { "(none)" }}
            People: ${people.ifEmpty { "(none)" }}
            Known places: ${places.ifEmpty { "(none)" }}
            Connected: ${connected.ifEmpty { "(none)" }}

            Tools (JSON only — pick ONE per turn):
            {"tool":"search_slack","query":"in:#channel ticket-key words"}
            {"tool":"search_gmail","query":"subject:… OR from:…"}
            {"tool":"search_github","query":"repo:… ticket OR keyword"}
            {"tool":"search_jira","query":"text ~ keyword OR key = PROJ-1"}
            {"tool":"search_docs","query":"keyword"}
            ${if (imapLine.isNotEmpty()) imapLine + "\n" else ""}
            {"tool":"ingest_item","platform":"slack|gmail|github|jira|imap","itemId":"…"}
            {"tool":"finish","summary":"…"}

            Rules:
            - Prefer ticket keys and distinctive phrases from the topic summary.
            - Use itemId exactly from search hits.
            - Call ingest_item only for strong candidates (belong-gate runs separately).
            - Round $round/$MAX_TOOL_ROUNDS. Up to $ingestsLeft ingests left.

            Prior steps:
            ${transcript.ifEmpty { "(none yet)" }}
        """.trimIndent()
    }

    /**
     * The lease is claimed outside the `try`, so if `claimLease` throws there is nothing to
     * release. Exceptions from `nextAction` or the unguarded `Environment` calls propagate out
     * after the release.
     */
    suspend fun run(
        topic: TopicHistoryService.TopicCard,
        env: Environment,
        nextAction: suspend (round: Int, ingestsLeft: Int, transcript: String) -> AgentAction
    ): TopicHistoryService.RunResult {
        val leaseId = env.claimLease()
        return try {
            executeRun(topic, env, leaseId, nextAction)
        } finally {
            // Release failures are ignored so they never mask the run's outcome.
            runCatching { env.releaseLease(leaseId) }
        }
    }

    private suspend fun executeRun(
        topic: TopicHistoryService.TopicCard,
        env: Environment,
        leaseId: String,
        nextAction: suspend (Int, Int, String) -> AgentAction
    ): TopicHistoryService.RunResult {
        var ingested = 0
        var skipped = 0
        var searches = 0
        // Accumulates newline-prefixed step lines and is passed back to `nextAction` every round,
        // so it grows for the whole run.
        var transcript = ""
        val searchByPlatform = mutableMapOf<String, Int>()

        for (round in 1..MAX_TOOL_ROUNDS) {
            if (ingested >= MAX_INGESTS) break
            val action = nextAction(round, MAX_INGESTS - ingested, transcript)
            when (action.tool) {
                "finish" -> {
                    env.log(action.summary ?: "Finished search.")
                    break
                }
                "search_imap" -> {
                    // Unlike a disconnected platform, an unavailable IMAP is only logged and not
                    // added to the transcript, so the model does not see why nothing happened.
                    if (!env.getImapAvailable()) {
                        env.log("IMAP: not configured")
                        continue
                    }
                    val count = searchByPlatform["imap"] ?: 0
                    if (count >= MAX_SEARCH_PER_PLATFORM) {
                        env.log("IMAP: search cap reached")
                        continue
                    }
                    searchByPlatform["imap"] = count + 1
                    searches++
                    try {
                        val hits = env.imapSearch(action.subject, action.from, action.to)
                        env.log("IMAP: ${hits.size} hits")
                        transcript += "\nsearch imap → ${hits.size} hits"
                        // Only the first 5 hit ids reach the transcript, which keeps the prompt
                        // size bounded.
                        hits.take(5).forEach { transcript += "\n  hit ${it.itemId}" }
                    } catch (e: CancellationException) {
                        // Rethrown so the generic catch below does not swallow coroutine
                        // cancellation.
                        throw e
                    } catch (e: Exception) {
                        env.log("IMAP: ${e.message}")
                        transcript += "\nimap error: ${e.message}"
                    }
                }
                "search_slack", "search_gmail", "search_github", "search_jira", "search_docs" -> {
                    // For example, `"search_gmail"` becomes `"gmail"`, which is matched against
                    // the connected set.
                    val plat = action.tool.removePrefix("search_")
                    val connected = env.getConnectedPlatforms()
                    // Gmail searches are allowed when only the Google account is connected.
                    if (plat !in connected && (plat != "gmail" || "google" !in connected)) {
                        env.log("$plat: not connected — skipped")
                        transcript += "\n$plat: not connected"
                        continue
                    }
                    val platKey = if (plat == "gmail" && "gmail" !in connected && "google" in connected) "gmail" else plat
                    val count = searchByPlatform[platKey] ?: 0
                    if (count >= MAX_SEARCH_PER_PLATFORM) {
                        env.log("$platKey: search cap ($MAX_SEARCH_PER_PLATFORM) reached")
                        transcript += "\n$platKey: search cap"
                        continue
                    }
                    // A null or whitespace-only query becomes empty and is rejected before the
                    // counter is bumped.
                    val query = action.query?.trim().orEmpty()
                    if (query.isEmpty()) {
                        env.log("$platKey: empty query")
                        continue
                    }
                    // Incremented before the call, so a search that throws still uses one of the
                    // four slots.
                    searchByPlatform[platKey] = count + 1
                    searches++
                    try {
                        val hits = env.search(platKey, query, leaseId)
                        env.log("${platKey.replaceFirstChar { it.uppercase() }}: ${hits.size} hits for “$query”")
                        // Up to 8 hits are logged with sender and clip, but only 5 ids go to the
                        // transcript.
                        hits.take(8).forEach { hit ->
                            env.log("  · ${hit.itemId} — ${hit.who}: ${hit.clip}")
                        }
                        transcript += "\nsearch $platKey q=$query → ${hits.size} hits"
                        hits.take(5).forEach { transcript += "\n  hit ${it.itemId}" }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        env.log("$platKey: search failed — ${e.message}")
                        transcript += "\n$platKey search error: ${e.message}"
                    }
                }
                "ingest_item" -> {
                    if (ingested >= MAX_INGESTS) {
                        env.log("Ingest cap ($MAX_INGESTS) reached")
                        continue
                    }
                    val platform = action.platform
                    // `itemId` is trimmed; `platform` is passed to `fetch` and `commitIngest`
                    // exactly as given.
                    val itemId = action.itemId?.trim().orEmpty()
                    if (platform.isNullOrEmpty() || itemId.isEmpty()) {
                        env.log("ingest_item: platform and itemId required")
                        continue
                    }
                    try {
                        val item = env.fetch(platform, itemId, leaseId)
                        // `first` is the belong verdict and `second` is the reason, which is
                        // logged and echoed to the transcript on rejection.
                        val gate = env.belongToTopic(topic, item)
                        if (!gate.first) {
                            skipped++
                            env.log("Skipped $itemId: ${gate.second}")
                            transcript += "\ningest skip $itemId: ${gate.second}"
                            // Continues the enclosing `for` loop, so the rejection ends this
                            // round.
                            continue
                        }
                        val committed = env.commitIngest(topic, platform, item)
                        if (committed) {
                            ingested++
                            env.log("Ingested $platform $itemId")
                            transcript += "\ningested $itemId"
                        } else {
                            // A false commit counts as skipped and is logged, but it is not added
                            // to the transcript.
                            skipped++
                            env.log("Commit failed for $itemId")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any failure in `fetch`, the gate or the commit counts as one skip, and
                        // its message goes to both the log and the transcript.
                        skipped++
                        env.log("Ingest $itemId: ${e.message}")
                        transcript += "\ningest error $itemId: ${e.message}"
                    }
                }
                else -> {
                    // An unrecognised tool still consumes the round; the transcript note lets the
                    // next prompt show the mistake.
                    env.log("Unknown tool: ${action.tool}")
                    transcript += "\nunknown tool ${action.tool}"
                }
            }
        }
        // `ingested + skipped` counts only `ingest_item` attempts that got past the cap and
        // argument checks.
        env.log("Done — ingested $ingested, skipped $skipped, $searches searches.")
        return TopicHistoryService.RunResult(ingested, skipped, searches)
    }
}
