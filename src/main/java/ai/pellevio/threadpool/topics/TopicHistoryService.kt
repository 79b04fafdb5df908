package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.SlackDraftMessage
import ai.pellevio.threadpool.api.VertexSession

/**
 * Topic-history run. The host supplies an [Environment] closure set over its live
 * services (search, IMAP search, fetch, the place-access lease, the Vertex token mint,
 * the connected platform set) and calls [run] per topic. This object mints the Vertex
 * session and hands the agent ([TopicHistoryAgent]) a [TopicCard] plus closures; the
 * agent owns the tool-use loop.
 */
object TopicHistoryService {

  /** Cap on ingested items per run. */
  const val MAX_INGESTS = 8
  /** Cap on searches per platform. */
  const val MAX_SEARCH_PER_PLATFORM = 4
  /** Cap on agent tool rounds (see [TopicHistoryAgent]). */
  const val MAX_TOOL_ROUNDS = 6
  /** Exclusion window in days. */
  const val EXCLUDE_DAYS = 14

  data class TopicCard(
    val id: String,
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val people: List<String>,
    /** Labels of the topic's source places (falling back to the place key). */
    val sourcePlaces: List<String>
  )

  /**
   * whenText is passed through unchanged as the draft message's ts by messagesFromItem, and who
   * fills both user and name there.
   */
  data class HistoryMessage(val who: String, val whenText: String, val text: String)

  data class HistoryItem(
    val platform: String,
    val itemId: String,
    val title: String,
    val url: String? = null,
    val messages: List<HistoryMessage>
  )

  /**
   * One search result; place and placeLabel stay null for platforms without places.
   */
  data class HistoryHit(
    val platform: String,
    val itemId: String,
    /** Key of the source place the hit was found in; null when the platform has none. */
    val place: String? = null,
    /** Human display label for [place]; null ⇒ fall back to [place]. */
    val placeLabel: String? = null,
    val whenText: String,
    val who: String,
    val clip: String,
    val permalink: String? = null
  )

  data class RunResult(val ingested: Int, val skipped: Int, val searches: Int)

  interface Environment {
    /** Claims the place-access lease and returns its id. */
    suspend fun claimLease(): String
    /**
     * Takes the id returned by claimLease.
     */
    suspend fun releaseLease(leaseId: String)
    /** Mints a Vertex session for the run. */
    suspend fun mintVertex(): VertexSession
    val imapAvailable: Boolean
    /** Platform keys that are connected, e.g. "slack","telegram","gmail". */
    val connectedPlatforms: Set<String>
    /**
     * Search and fetch carry the lease id from claimLease; imapSearch takes none.
     */
    suspend fun search(platform: String, query: String, leaseId: String): List<HistoryHit>
    suspend fun imapSearch(subject: String, from: String, to: String): List<HistoryHit>
    suspend fun fetch(platform: String, itemId: String, leaseId: String): HistoryItem
    /** Commits one item as an ingest for [topic], passing along the run's [vertex] session. */
    suspend fun commitIngest(topic: TopicCard, platform: String, item: HistoryItem, vertex: VertexSession): Boolean
    fun log(line: String)
  }

  /** Run the topic-history agent over [topic]. */
  suspend fun run(topic: TopicCard, env: Environment): RunResult {
    // Minted once per run, before the agent starts, and shared by both closures, so every step of
    // the run uses the same session. If minting throws, the agent never runs.
    val vertex = env.mintVertex()
    val agentEnv = TopicHistoryServiceRunAgentEnvClosure(env, vertex)
    // Sorted so the platform list reads the same on every run whatever the set's iteration order,
    // e.g. {"telegram","slack","gmail"} gives "gmail, slack, telegram".
    val platforms = env.connectedPlatforms.sorted().joinToString(", ")
    val callback = TopicHistoryServiceRunNextActionClosure(topic, platforms, env, vertex)
    // The agent's result is returned unchanged; the caps above are enforced inside the agent, not
    // here.
    return TopicHistoryAgent.run(topic = topic, env = agentEnv, nextAction = callback)
  }

  /**
   * Builds the agent [TopicCard] from a [TopicDetail]. `sourcePlaces` carries each source
   * link's label, falling back to its place key; blank entries are dropped. Ordering preserved.
   */
  fun topicCardFromDetail(detail: TopicDetail): TopicCard = TopicCard(
    id = detail.id,
    title = detail.title,
    summary = detail.summary,
    entityKeys = detail.entityKeys,
    people = detail.people.map { it.name },
    sourcePlaces = detail.sourceLinks.map { place ->
      place.placeLabel.ifBlank { place.place }
    }.filter { it.isNotBlank() }.ifEmpty {
      // no usable labels: fall back to the raw place keys
      detail.sourceLinks.map { it.place }.filter { it.isNotBlank() }
    }
  )

  /** Maps the item's messages to [SlackDraftMessage]s of kind `message`. */
  fun messagesFromItem(item: HistoryItem): List<SlackDraftMessage> =
    item.messages.map { m -> SlackDraftMessage(user = m.who, name = m.who, text = m.text, ts = m.whenText, kind = "message") }
}
