/*
 * Calls Vertex AI over blocking HTTPS to turn texts into fixed-length embedding vectors, and to
 * run prompts that must answer in JSON and that group Slack, GitHub PR, Jira and Google
 * conversations into topics. Each cluster method runs a title pass that returns message indexes
 * per topic and retries while that list looks cut short. It then makes one detail call per group
 * and shapes the answers into PreparedThread and PreparedTopic rows with platform-prefixed item
 * ids. Every prompt goes through generateJSON, which retries a truncated or empty answer with a
 * larger budget, and then through generateJSONOnce, which walks model and endpoint routes and
 * caches the first one that works in state shared by the whole object. Replies are parsed
 * leniently: a plain decode first, then bracket repair of truncated JSON, then regex salvage of
 * titles and indexes. Smaller prompts give yes/no verdicts on tracking an email and on matching
 * topics, and finalize a merged topic's title and summary.
 */
package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.google.EmailKind
import ai.pellevio.threadpool.google.EmailTrack
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Builds a Slack message permalink; falls back to slack.com when [teamUrl] is not a workspace host. */
fun slackArchiveLink(channel: String, ts: String, teamUrl: String): String {
    // Slack permalinks use the message ts without its dot, so ts "1712345678.123456" becomes
    // "p1712345678123456".
    val p = ts.replace(".", "")
    val host = teamUrl.trim().trimEnd('/')
    return if (host.contains(".slack.com")) {
        "$host/archives/$channel/p$p"
    } else {
        "https://slack.com/archives/$channel/p$p"
    }
}

/**
 * Singleton object, so generateRoute below is shared by every caller in the process. Every network
 * call here blocks the calling thread until the reply arrives or the timeout passes.
 */
object VertexClient {
    /**
     * Model id sent to :predict. It pairs with EMBED_DIM: embedMany discards any returned vector
     * whose length is not EMBED_DIM, so the two must stay consistent with what the model can
     * output.
     */
    const val EMBED_MODEL = "text-embedding-004"
    const val EMBED_DIM = 768
    /**
     * A limit in characters, not tokens: each text is cut with take(8000) before it is sent.
     */
    private const val EMBED_CHAR_LIMIT = 8000
    /**
     * Lenient kotlinx parser used only for embedding responses, so extra fields in predictions do
     * not fail the decode. Generation responses are read with org.json instead.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Shared instruction blocks that are pasted verbatim into the title, detail and finalize
     * prompts; editing one changes the prompt of every caller at once.
     */
    private const val SLICE_TITLE_RULES = """
        Title rules:
        - 3–8 words naming the work itself (the problem, change, or decision)
        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)
        - Do not write status ("design doc updated", "PR opened", "reviewed and approved", "progress")
        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title
    """

    private const val SLICE_SUMMARY_RULES = """
        Summary: a neutral fact summary of the WORK so two sources of the same change embed near each other.
        Write 2–6 sentences: what the work is, the decision or change, and concrete artifacts (ticket, PR, doc) when they appear.
        Pull substance from the issue description / PR body / conversation — not from the latest status ping.
        Do not restate the title. Do not start with "X has opened a pull request titled …". Do not list commit subjects as the summary.
        Bot/CI lines (Vercel preview, Bugbot skipped) are noise: mention them only if they are the actual subject.
        Empty or one-line status ("created a ticket", "approved the policy") is not enough — say what the ticket or policy is about.
    """

    private const val SLICE_STATEMENT_RULES = """
        Statements: the proof log (who / when / what / kind). Only major commitments, decisions, opinions, and asks — not every message, not a commit changelog, not bot/CI.
        Quote their words, short. Keep the transcript timestamp in "when".
        kind: commitment (I will / I'll take this), decision (we agreed / going with), opinion (I think / we should not), ask (can you / please), action (starred / forwarded as a receipt).
        If they later walk it back, keep both rows with times. Skip "PR is up" / "lgtm" unless that is the decision.
    """

    /**
     * Cached (model, use-global-endpoint) pair taken from the first successful generateContent
     * call. Once it is set, generateJSONOnce tries only this route. It lives on the object, so it
     * outlasts sessions and calls, and nothing in this object resets it.
     */
    private var generateRoute: Pair<String, Boolean>? = null

    const val TOPIC_AUTO = 0.92
    const val TOPIC_RETRIEVE = 0.74

    // ── Embeddings ───────────────────────────────────────────────────────
    /**
     * Embed one or more texts (Vertex batches via `instances[]`). Returns vectors in the
     * same order; empty vector = that row failed. Throws [ai.pellevio.threadpool.auth.AuthException]
     * on a non-2xx response or when no `predictions` come back.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun embedMany(texts: List<String>, session: VertexSession): List<DoubleArray> {
        // Empty input makes no request and returns an empty list.
        if (texts.isEmpty()) return emptyList()

        // A "threadpool.vertex.url" system property replaces the regional host, and the
        // project/location path is still appended to it.
        val host = System.getProperty("threadpool.vertex.url")?.trimEnd('/')
            ?: "https://${session.location}-aiplatform.googleapis.com"
        val base = "$host/v1/projects/" +
            "${session.project}/locations/${session.location}/publishers/google/models/$EMBED_MODEL:predict"
        val url = URL(base)

        // Sends one instance per text, in input order, and asks for outputDimensionality EMBED_DIM
        // so that the vectors come back at the length checked below.
        val instJson = buildJsonObject {
            putJsonArray("instances") {
                texts.forEach { t ->
                    val clipped = t.take(EMBED_CHAR_LIMIT)
                    add(buildJsonObject { put("content", clipped) })
                }
            }
            putJsonObject("parameters") { put("outputDimensionality", EMBED_DIM) }
        }.toString()

        // Connect and read timeouts are fixed at 45 s here, whatever the batch size.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 45_000
            readTimeout = 45_000
            doOutput = true
        }

        // The body is written first; reading responseCode below then completes the exchange and
        // waits for the reply.
        conn.outputStream.use { it.write(instJson.toByteArray()) }

        val code = conn.responseCode
        // For error codes the body is read from errorStream, which can be null; orEmpty turns that
        // into "" so the exception message can still be built.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        // Only the first 240 characters of the error body go into the exception.
        if (code !in 200..299) throw AuthException("Vertex embed $code ${text.take(240)}")

        val root = json.parseToJsonElement(text).jsonObject
        val preds = root["predictions"]?.jsonArray
            ?: throw AuthException("Vertex embed returned no vectors")
        // Output rows follow the predictions array. A prediction without embeddings.values, or
        // with a length other than EMBED_DIM, becomes an empty DoubleArray instead of failing the
        // whole batch, so callers have to check each vector's size before using it.
        return preds.map { pred ->
            val emb = pred.jsonObject["embeddings"]?.jsonObject
            val values = emb?.get("values")?.jsonArray
            if (values == null) {
                DoubleArray(0)
            } else {
                DoubleArray(values.size) { i -> values[i].jsonPrimitive.double }.let { vec ->
                    if (vec.size == EMBED_DIM) vec else DoubleArray(0)
                }
            }
        }
    }

    /** Groups one channel's messages into titled topics, then fills in the details of each topic. */
    fun clusterChannel(
        channel: String,
        channelName: String?,
        selfSlackId: String,
        selfName: String,
        teamUrl: String,
        messages: List<SlackDraftMessage>,
        activeTopics: List<ChannelActiveTopic>,
        session: VertexSession,
    ): ClusterChannelResult {
        // Message order is taken as given. Transcript indexes are positions in this list, and
        // titleGroups maps the model's indexes back through the same list, so both must use it.
        val ordered = messages
        // Each line reads like "3 [1712.0001] SEED_NEW_TOPIC Name: text". The tag uses the same
        // test as applySeedNewTopics, so the model and the later regrouping agree on which
        // messages start a new topic.
        val transcript = ordered.mapIndexed { i, m ->
            val who = m.name ?: m.user ?: "unknown"
            val seedTag = if (m.seedNewTopic || isCreateTopicCommand(m.text)) " SEED_NEW_TOPIC" else ""
            "$i [${m.ts ?: ""}]$seedTag $who: ${m.text}"
        }.joinToString("\n")

        // Only these ids can survive as existing_id; titleGroups drops any other id the model
        // returns.
        val knownIds = activeTopics.map { it.id }.toSet()
        // Label shown to the model: the channel name when it is known, "a Slack DM" for ids
        // starting with D, and otherwise the raw channel id.
        val place = channelName ?: if (channel.startsWith("D")) "a Slack DM" else channel
        val me = whoAmI(selfName, selfSlackId)

        // The stored-topic list is added only when topics exist, and the schema below gains
        // existing_id in the same case, so the model sees that field only when it can fill it.
        val existingBlock = if (activeTopics.isEmpty()) "" else """

            Topics we already store for this place (use existing_id only from this list — never invent an id):
            ${activeTopics.joinToString("\n") { t ->
                "existing_id=${t.id} title=${t.title} keys=${t.entityKeys.joinToString(",")}"
            }}
            """
        val topicSchema = if (activeTopics.isEmpty())
            """{"n":2,"topics":[{"title":"","i":[0]}]}"""
        else """{"n":2,"topics":[{"title":"","i":[0],"existing_id":""}]}"""
        val titlePrompt = """
            $me

            Place: $place. People often reply as new top-level messages instead of Slack Reply. Late messages can still be the same conversation.
            $existingBlock
            Messages (index, then chronological text):
            $transcript

            Group the messages into work topics. Return titles and the message indexes that belong together. Do not write summaries yet.

            $SLICE_TITLE_RULES
            - Complaints, jokes, and personal asks still get a subject, not the wording of the message

            Same discussion = one topic even without Reply. Different tickets, decisions, or launches = different topics. A message can belong to more than one topic. If there is any conversation, n is at least 1.
            Messages marked SEED_NEW_TOPIC are a @ThreadPool command to start a NEW topic for that Slack Reply thread. Those messages (and the rest of that Reply thread) must be their own topic — do not set existing_id.

            Keep JSON compact and complete. Put n first — n is the topic count. If the list is shorter than n we will retry. Use the message index `i`, not timestamps.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

            JSON only:
            $topicSchema
        """.trimIndent()

        // First title pass with 8192 output tokens and a 90 s timeout; generateJSON may already
        // retry once inside with a bigger budget.
        var resultTurn = generateJSON(titlePrompt, session, maxTokens = 8192, timeoutMs = 90_000)
        var groups = titleGroups(resultTurn.obj, ordered, knownIds)
        // The topic count n is read from the parsed object or scraped from the raw text, so even a
        // truncated answer tells how many topics it meant to list.
        var declared = declaredTopicCount(resultTurn.obj, resultTurn.raw)

        // Up to two retries while the title list looks cut short; a retry is kept only if it lists at least as many topics.
        for (attempt in 0 until 2) {
            // titlesIncomplete is true on MAX_TOKENS, when there are zero groups, or when fewer
            // groups were listed than a positive n. For example, n=5 with 3 groups triggers a
            // retry, while n=0 with 2 groups does not.
            if (!titlesIncomplete(resultTurn.finishReason, groups.size, declared)) break
            val retry = titlePrompt + "\n\n            Previous answer declared n=$declared but listed ${groups.size} topics (finish=${resultTurn.finishReason}). Output the FULL list. n first, then every topic.\n            "
            val again = generateJSON(retry, session, maxTokens = 16384, timeoutMs = 120_000)
            val againGroups = titleGroups(again.obj, ordered, knownIds)
            // A shorter retry is dropped, so a worse answer cannot lose topics. declared changes
            // only together with the kept answer, which keeps the n/listed pair consistent for the
            // next check and for the debug header.
            if (againGroups.size >= groups.size) {
                resultTurn = again
                groups = againGroups
                declared = declaredTopicCount(again.obj, again.raw)
            }
        }

        // When no usable groups come back, every timestamped message becomes one topic. It is
        // titled with the channel name, or "Channel conversation" when only the raw id is known.
        if (groups.isEmpty()) {
            groups = listOf(
                TitleGroup(
                    title = if (place == channel) "Channel conversation" else place,
                    ts = ordered.mapNotNull { it.ts },
                    existingId = null,
                ),
            )
        }
        // Seed regrouping runs after that fallback, so a seed command still splits off its thread
        // even when the model returned nothing.
        val seeded = applySeedNewTopics(groups, ordered)
        val placeKind = if (channel.startsWith("D")) "dm" else "channel"

        // Second pass: one detail call per topic.
        val prepared = mutableListOf<PreparedThread>()
        val planned = mutableListOf<PreparedTopic>()
        val calls = mutableListOf<ClusterDetailPass>()
        // Makes one sequential detail call per group, so a channel with 6 groups costs 6 detail
        // calls after the title pass.
        for (group in seeded) {
            val tsSet = group.ts.toSet()
            // Messages are matched by ts, and a message with a null ts matches only if the group
            // holds an empty string. When nothing matches, the whole channel is sent as this
            // topic's text.
            val subset = ordered.filter { (it.ts ?: "") in tsSet }
            val slice = if (subset.isEmpty()) ordered else subset
            val windowText = slice.joinToString("\n") { m ->
                val who = m.name ?: m.user ?: "unknown"
                "[${m.ts ?: ""}] $who: ${m.text}"
            }
            // forceNew is checked first; forced groups from applySeedNewTopics also carry no
            // existingId.
            val topicRule = if (group.forceNew) {
                "The user asked @ThreadPool to start a NEW topic from this Slack thread. Do not continue an existing id."
            } else if (group.existingId != null) {
                "This continues existing topic ${group.existingId}. Update it; do not invent another id."
            } else {
                "This is a new topic. Do not invent a topic id."
            }
            val detailPrompt = """
                $me

                Place: $place
                Topic title (already decided): ${group.title}
                $topicRule

                Messages in THIS topic:
                $windowText

                Fill in details for this one topic. Keep or improve the title if it is still a quoted message.
                $SLICE_TITLE_RULES
                $SLICE_SUMMARY_RULES
                $SLICE_STATEMENT_RULES

                People map: everyone involved — speakers, @mentions, and names said in the text without a tag. Use the display name from the transcript. Never list Me, @user, or a Slack user id as a person — those are aliases for a real name already in the transcript. last_at is that person's latest message timestamp.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask"}]}
            """.trimIndent()
            // The exact prompt and raw reply are kept in calls, for the debug bundle and for the
            // result's detailPasses.
            val detailGen = generateJSON(detailPrompt, session, maxTokens = 8192, timeoutMs = 90_000)
            calls.add(ClusterDetailPass(group.title, detailPrompt, detailGen.raw))
            val obj = detailGen.obj
            // When the reply has neither a title nor a summary, a minimal slice is built: the
            // group title, the raw speaker lines as summary, attention "participated", and no
            // keys, people or statements.
            var row = parseTopicSlice(obj) ?: TopicSlice(
                title = group.title,
                summary = slice.joinToString("\n") { m ->
                    "${m.name ?: m.user ?: "unknown"}: ${m.text}"
                },
                attention = "participated",
                entityKeys = emptyList(),
                people = emptyList(),
                statements = emptyList(),
                blockedBy = emptyList(),
                blocking = emptyList(),
            )
            if (row.title.isEmpty()) row = row.copy(title = group.title)
            // Only titles longer than 40 characters can count as quoted. Such a title is replaced
            // by the title-pass title, or by the summary's first sentence when that title is
            // empty.
            if (looksLikeQuotedMessage(row.title, ordered)) {
                row = row.copy(
                    title = group.title.ifEmpty { shortSubject(row.summary) },
                )
            }
            // People are rebuilt from the slice's speakers plus the model's list, dropping Me,
            // @user and self-id aliases.
            row = row.copy(people = mergePeople(row.people, slice, selfName, selfSlackId))
            // Timestamps the detail reply lists under message_ts take precedence over the group's
            // own. The first one becomes the topic address, with the channel's first message as
            // the fallback.
            val msgTs = jsonStringList(obj.optJSONArray("message_ts")).ifEmpty { group.ts }
            val topicAddress = msgTs.firstOrNull() ?: ordered.firstOrNull()?.ts ?: ""
            // Seeded topics key on the Slack thread of their first message.
            val seedTs = subset.firstOrNull()?.threadTs?.takeIf { it.isNotEmpty() } ?: topicAddress
            // Item ids follow three forms: forced seed topics get "slack:C1:seed:<thread ts>",
            // continued topics "slack:C1:<existing id>", and new ones "slack:C1:<first ts>".
            // Changing a form changes which stored thread a topic updates.
            var itemId = when {
                group.forceNew -> "slack:$channel:seed:$seedTs"
                group.existingId != null -> "slack:$channel:${group.existingId}"
                else -> "slack:$channel:$topicAddress"
            }
            // Indexes the slice by ts, so each link can take a 20-word preview from the first
            // message with that ts.
            val tsToText = slice.groupBy { it.ts ?: "" }
            // Builds one link per topic timestamp. For example, ts "1712.0001" in C1 gives item_id
            // "C1:1712.0001" plus its archive URL; preview is left out when it is empty or the ts
            // is not in the slice.
            val evs = msgTs.map { mts ->
                mapOf(
                    "ts" to mts,
                    "url" to slackArchiveLink(channel, mts, teamUrl),
                    "item_id" to "$channel:$mts",
                ) + (tsToText[mts]?.firstOrNull()?.text?.let { preview ->
                    val p = previewWords(preview)
                    if (p.isEmpty()) emptyMap() else mapOf("preview" to p)
                }.orEmpty())
            }
            // Slack threads outside DMs are recorded with kind "mention".
            val kind = if (placeKind == "dm") "dm" else "mention"
            // The last link's URL becomes the permalink. lastActivity comes from the last topic
            // ts, or from the topic address when none is listed.
            prepared += PreparedThread(
                platformItemId = itemId,
                channel = channel,
                permalink = evs.lastOrNull()?.get("url"),
                kind = kind,
                title = row.title,
                summary = row.summary,
                attention = row.attention,
                participants = row.people,
                statements = row.statements,
                entityKeys = row.entityKeys,
                lastActivity = SlackTime.iso(msgTs.lastOrNull() ?: topicAddress, true),
                place = placeKind,
                placeLabel = place,
                blockedBy = row.blockedBy,
                blocking = row.blocking,
                embedding = emptyList(),
                links = evs,
            )
            // The topic row mirrors the thread row: one place entry per link, the single thread
            // item id, and forceNewTopic carried over from the seed grouping.
            planned += PreparedTopic(
                title = row.title,
                summary = row.summary,
                attention = row.attention,
                entityKeys = row.entityKeys,
                participants = row.people,
                places = evs.map { ev ->
                    mapOf(
                        "platform" to "slack",
                        "url" to ev["url"],
                        "place" to placeKind,
                        "place_label" to place,
                        "channel_id" to channel,
                        "channel_name" to place,
                        "ts" to ev["ts"],
                        "preview" to ev["preview"],
                    )
                },
                threadItemIds = listOf(itemId),
                blockedBy = row.blockedBy,
                blocking = row.blocking,
                embedding = emptyList(),
                forceNewTopic = group.forceNew,
            )
        }

        // Debug text: a header such as "n=5 listed=3 finish=STOP", then the title reply, then each
        // detail reply, separated by "---" lines.
        val rawBundle = (listOf("n=$declared listed=${groups.size} finish=${resultTurn.finishReason}\n${resultTurn.raw}") +
            calls.map { it.rawResponse }).joinToString("\n\n---\n\n")

        return ClusterChannelResult(
            prepared,
            planned,
            titlePrompt,
            rawBundle,
            resultTurn.model,
            calls,
        )
    }

  /** Cluster one PR's discussion into the same prepared thread shape as Slack channels. */
  fun clusterPullRequest(
    placeId: String,
    title: String,
    url: String,
    selfLogin: String,
    selfName: String,
    messages: List<SlackDraftMessage>,
    activeTopics: List<ChannelActiveTopic>,
    session: VertexSession,
  ): ClusterChannelResult {
    // Each line gets its position and kind, with "comment" as the default, e.g. "0 [review] Name:
    // text"; titleGroups maps the returned i values back through messages.
    val lines = messages.mapIndexed { i, m ->
      val who = m.name ?: m.user ?: "unknown"
      val kind = m.kind ?: "comment"
      "$i [$kind] $who: ${m.text}"
    }.joinToString("\n")
    val knownIds = activeTopics.map { it.id }.toSet()
    // selfLogin stands in for the display name when selfName is empty.
    val me = whoAmI(selfName.ifEmpty { selfLogin }, selfLogin)
    val activeBlock = if (activeTopics.isEmpty()) "" else """

            Topics we already store for this PR (use existing_id only from this list — never invent an id):
            ${activeTopics.joinToString("\n") { "existing_id=${it.id} title=${it.title} keys=${it.entityKeys.joinToString(",")}" }}
            """

    // Pass A — titles only. One PR may contain LOOPLAT-12 and LOOPLAT-34; different ids are different topics
    // unless the text clearly shows one change. Summaries are the model's call after titles are fixed.
    // n first so a truncated response still tells us topic count vs titles listed.
    val schema = if (activeTopics.isEmpty())
      """{"n":2,"topics":[{"title":"","i":[0]}]}"""
    else
      """{"n":2,"topics":[{"title":"","i":[0],"existing_id":""}]}"""
    val titlePrompt = """
            $me

            Place: GitHub PR $placeId — $title.
            You have the PR description, review/issue comments, and commit subjects. There is no diff and no code.
            One PR often mentions several Jira keys (PROJ-12 and PROJ-34). Those are different topics unless the discussion is clearly one change. Commit messages are evidence.
            $activeBlock
            Lines (index, kind, text):
            $lines

            Group the lines into work topics. Return titles and the line indexes that belong together. Do not write summaries yet.

            $SLICE_TITLE_RULES
            - Prefer a Jira key as prefix when this slice is that ticket. Commit messages are evidence, not titles.

            A line can belong to more than one topic. If there is any conversation, n is at least 1.

            Keep JSON compact and complete. Put n first. Use the line index `i`.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

            JSON only:
            $schema
        """.trimIndent()

    // Uses the same title pass and the same rule of up to two retries as clusterChannel; a retry
    // is adopted only if it lists at least as many groups.
    var titled = generateJSON(titlePrompt, session, maxTokens = 8192, timeoutMs = 90_000)
    var pendingGroups = titleGroups(titled.obj, messages, knownIds)
    var declared = declaredTopicCount(titled.obj, titled.raw)
    var pass = 0
    while (pass < 2 && titlesIncomplete(titled.finishReason, pendingGroups.size, declared)) {
      pass++
      val retry = titlePrompt + """

            Previous answer declared n=$declared but listed ${pendingGroups.size} topics (finish=${titled.finishReason}). Output the FULL list. n first, then every topic.
            """
      val retried = generateJSON(retry, session, maxTokens = 16384, timeoutMs = 120_000)
      val retryGroups = titleGroups(retried.obj, messages, knownIds)
      val retryN = declaredTopicCount(retried.obj, retried.raw)
      if (retryGroups.size >= pendingGroups.size) {
        titled = retried
        pendingGroups = retryGroups
        declared = retryN
      }
    }
    // With no usable groups, the whole PR becomes one topic titled with the PR title.
    if (pendingGroups.isEmpty()) {
      pendingGroups = listOf(
        TitleGroup(
          title = title,
          ts = messages.mapNotNull { it.ts },
          existingId = null,
        )
      )
    }
    val groups = pendingGroups
    val threads = mutableListOf<PreparedThread>()
    val topics = mutableListOf<PreparedTopic>()
    val detailPasses = mutableListOf<ClusterDetailPass>()
    // Collects keys found in any line, in the PR title or in placeId. They are added to every
    // topic's entity_keys below, so each topic from this PR carries all of them.
    val pageKeys = jiraKeys(messages.map { it.text } + listOf(title, placeId))

    // Pass B — one call per known title. The model only fills details for this topic, so Jira keys do not drive splits.
    for (group in groups) {
      val keys = group.ts.toSet()
      // A group whose timestamps match no message falls back to the whole PR.
      val slice = messages.filter { (it.ts ?: "") in keys }.ifEmpty { messages }
      val sliceLines = slice.joinToString("\n") { m ->
        val who = m.name ?: m.user ?: "unknown"
        "[${m.kind ?: "comment"}] $who: ${m.text}"
      }
      val topicNote = "Topic title (already decided): ${group.title}"
      val existingNote = if (group.existingId == null) {
        "This is a new topic. Do not invent a topic id."
      } else {
        "This continues existing topic ${group.existingId}. Update it; do not invent another id."
      }
      val detail = """
                $me

                Place: GitHub PR $placeId — $title
                $topicNote
                $existingNote

                Lines in THIS topic:
                $sliceLines

                Fill in details for this one topic. entity_keys must include every Jira/Linear key that belongs to THIS topic.
                $SLICE_TITLE_RULES
                $SLICE_SUMMARY_RULES
                $SLICE_STATEMENT_RULES

                People map: everyone involved — PR author, reviewers, commenters. Never list Me as a person.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask"}]}
            """.trimIndent()
      val gemini = generateJSON(detail, session, maxTokens = 8192, timeoutMs = 90_000)
      detailPasses += ClusterDetailPass(title = group.title, prompt = detail, rawResponse = gemini.raw)
      val row = parseTopicSlice(gemini.obj) ?: TopicSlice(
        title = group.title,
        summary = slice.joinToString("\n") { "${it.name ?: it.user ?: "unknown"}: ${it.text}" },
        attention = "participated",
        entityKeys = emptyList(),
        people = emptyList(),
        blockedBy = emptyList(),
        blocking = emptyList(),
        statements = emptyList(),
      )
      val filled = if (row.title.isNotEmpty()) row else row.copy(title = group.title)
      // Entity keys merge the model's keys, the page keys and any keys in the final title or
      // summary; distinct keeps them in first-seen order.
      val item = filled.copy(
        entityKeys = (filled.entityKeys + pageKeys + jiraKeys(listOf(filled.title, filled.summary))).distinct(),
        people = mergePeople(filled.people, slice, selfName, selfLogin),
      )
      // The item id is "github:<placeId>:<first group ts>" for new topics and
      // "github:<placeId>:<existing id>" for continued ones. The PR's first message ts is used
      // when the group has none.
      val anchorTs = group.ts.firstOrNull() ?: messages.firstOrNull()?.ts ?: ""
      val itemId = if (group.existingId == null) "github:$placeId:$anchorTs" else "github:$placeId:${group.existingId}"
      // Every topic from a PR links to the PR URL itself, anchored at the group's first ts.
      val replyLinks = listOf(mapOf("ts" to anchorTs, "url" to url, "item_id" to placeId))

      threads += PreparedThread(
        platform = "github",
        platformItemId = itemId,
        channel = placeId,
        permalink = url,
        place = "pr",
        title = item.title,
        summary = item.summary,
        attention = item.attention,
        participants = item.people,
        statements = item.statements,
        entityKeys = item.entityKeys,
        lastActivity = SlackTime.iso(group.ts.lastOrNull() ?: anchorTs, true),
        kind = "pr",
        placeLabel = "$placeId $title",
        blockedBy = item.blockedBy,
        blocking = item.blocking,
        embedding = emptyList(),
        links = replyLinks,
      )
      topics += PreparedTopic(
        title = item.title,
        summary = item.summary,
        attention = item.attention,
        entityKeys = item.entityKeys,
        participants = item.people,
        places = listOf(
          mapOf(
            "platform" to "github",
            "url" to url,
            "place" to "pr",
            "place_label" to "$placeId $title",
            "channel_id" to placeId,
            "channel_name" to title,
          )
        ),
        threadItemIds = listOf(itemId),
        blockedBy = item.blockedBy,
        blocking = item.blocking,
        embedding = emptyList(),
      )
    }

    // Builds the title-pass header and raw reply; the detail replies are appended after "---"
    // separators in the result.
    val rawAll = buildString {
      append("n=").append(declared).append(" listed=").append(groups.size)
      append(" finish=").append(titled.finishReason).append("\n").append(titled.raw)
    }
    return ClusterChannelResult(
      threads = threads,
      topics = topics,
      prompt = titlePrompt,
      rawResponse = (listOf(rawAll) + detailPasses.map { it.rawResponse })
        .joinToString("\n\n---\n\n"),
      model = titled.model,
      detailPasses = detailPasses,
    )
  }

    /**
     * Clusters one Jira issue's description and comments with the same two-pass flow, and forces
     * the issue key into every topic's entity keys.
     */
    fun clusterIssue(
        placeId: String,
        title: String,
        url: String,
        selfAccountId: String,
        selfName: String,
        messages: List<SlackDraftMessage>,
        activeTopics: List<ChannelActiveTopic>,
        session: VertexSession,
    ): ClusterChannelResult {
        // Takes the text after the first colon, e.g. "site:PROJ-7" gives "PROJ-7"; without a colon
        // the whole placeId is used.
        val jiraKey = placeId.substringAfter(':')
        val renderedMessages = messages.mapIndexed { idx, message ->
            val who = message.name ?: message.user ?: "unknown"
            val kind = message.kind ?: "comment"
            "$idx [$kind] $who: ${message.text}"
        }.joinToString("\n")
        val knownIds = activeTopics.map { it.id }.toSet()
        val self = whoAmI(selfName.ifEmpty { selfAccountId }, selfAccountId)

        val existingList = if (activeTopics.isEmpty()) "" else
            "\n\n            Topics we already store for this issue (use existing_id only from this list — never invent an id):\n            " +
                activeTopics.joinToString("\n") { t ->
                    "existing_id=${t.id} title=${t.title} keys=${t.entityKeys.joinToString(",")}"
                } +
                "\n            "
        // The stored-topic block and idField are both empty when nothing is stored, so the schema
        // then shows no existing_id.
        val idField = if (activeTopics.isEmpty()) "" else ",\"existing_id\":\"\""
        val titlesPrompt = """
            $self

            Place: Jira issue $jiraKey — $title.
            You have the issue summary/description and comments. There are no attachments.
            One issue is usually one topic. The Jira key $jiraKey is the attach.
            $existingList
            Lines (index, kind, text):
            $renderedMessages

            Group the lines into work topics. Return titles and the line indexes that belong together. Do not write summaries yet.

            $SLICE_TITLE_RULES
            - Prefix with $jiraKey when this slice is that issue. The rest of the title names the work, not "updated" or "commented".

            If there is any conversation, n is at least 1.

            Keep JSON compact and complete. Put n first. Use the line index `i`.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

            JSON only:
            {"n":1,"topics":[{"title":"","i":[0]$idField}]}
        """.trimIndent()
        // Positional arguments mean 8192 tokens and 90 s; the retries below use 16384 tokens and
        // 120 s.
        var payload = generateJSON(titlesPrompt, session, 8_192, 90_000)
        var titles = titleGroups(payload.obj, messages, knownIds)
        var declaredTopics = declaredTopicCount(payload.obj, payload.raw)
        var attempt = 0
        while (attempt < 2 && titlesIncomplete(payload.finishReason, titles.size, declaredTopics)) {
            attempt++
            val retry = titlesPrompt +
                "\n\n            Previous answer declared n=$declaredTopics but listed ${titles.size} topics (finish=${payload.finishReason}). Output the FULL list. n first, then every topic.\n            "
            val next = generateJSON(retry, session, 16_384, 120_000)
            val nextTitles = titleGroups(next.obj, messages, knownIds)
            val nextN = declaredTopicCount(next.obj, next.raw)
            if (nextTitles.size >= titles.size) {
                payload = next
                titles = nextTitles
                declaredTopics = nextN
            }
        }
        // The fallback is a single topic titled "<key> <issue title>" that covers every
        // timestamped line.
        if (titles.isEmpty()) {
            titles = listOf(TitleGroup("$jiraKey $title", messages.mapNotNull { it.ts }, null))
        }

        val preparedThreads = mutableListOf<PreparedThread>()
        val preparedTopics = mutableListOf<PreparedTopic>()
        val detailPasses = mutableListOf<ClusterDetailPass>()
        // The issue key is appended explicitly, so it is present even when it does not fit the key
        // pattern that jiraKeys scans for.
        val issueKeys = (jiraKeys(messages.map { it.text } + listOf(title, placeId, jiraKey)) + listOf(jiraKey)).distinct()

        titles.forEach { entry ->
            val tsSet = entry.ts.toSet()
            // Lines are matched by ts, and an unmatched group gets every line of the issue.
            val used = messages.filter { tsSet.contains(it.ts.orEmpty()) }.ifEmpty { messages }
            val detailLines = used.joinToString("\n") { message ->
                val who = message.name ?: message.user ?: "unknown"
                "[${message.kind ?: "comment"}] $who: ${message.text}"
            }
            val existingLine = entry.existingId?.let { "This continues existing topic $it. Update it; do not invent another id." }
                ?: "This is a new topic. Do not invent a topic id."
            val detailPrompt = """
                $self

                Place: Jira issue $jiraKey — $title
                Topic title (already decided): ${entry.title}
                $existingLine

                Lines in THIS topic:
                $detailLines

                Fill in details for this one topic. entity_keys must include $jiraKey.
                $SLICE_TITLE_RULES
                $SLICE_SUMMARY_RULES
                $SLICE_STATEMENT_RULES

                People map: assignee, reporter, comment authors. Automation stays a name. Never list Me as a person.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask"}]}
            """.trimIndent()
            val detail = generateJSON(detailPrompt, session, 8_192, 90_000)
            detailPasses += ClusterDetailPass(entry.title, detailPrompt, detail.raw)
            // The fallback slice for an unusable reply still carries the issue key.
            var topic = parseTopicSlice(detail.obj) ?: TopicSlice(
                title = entry.title,
                summary = used.joinToString("\n") { m -> "${m.name ?: m.user ?: "unknown"}: ${m.text}" },
                attention = "participated",
                entityKeys = listOf(jiraKey),
                people = emptyList(),
                blockedBy = emptyList(),
                blocking = emptyList(),
                statements = emptyList(),
            )
            if (topic.title.isEmpty()) topic = topic.copy(title = entry.title)
            // Entity keys merge the model's keys, the issue keys and keys in the final title or
            // summary; people are merged from the used lines.
            topic = topic.copy(
                entityKeys = (topic.entityKeys + issueKeys + jiraKeys(listOf(topic.title, topic.summary))).distinct(),
                people = mergePeople(topic.people, used, selfName, selfAccountId),
            )

            val anchorTs = entry.ts.firstOrNull() ?: messages.firstOrNull()?.ts.orEmpty()
            // The item id is "jira:<placeId>:<first ts>" for new topics and
            // "jira:<placeId>:<existing id>" for continued ones.
            val id = if (entry.existingId == null) "jira:$placeId:$anchorTs" else "jira:$placeId:${entry.existingId}"
            val links = listOf(mapOf("ts" to anchorTs, "url" to url, "item_id" to placeId))
            preparedThreads += PreparedThread(
                platform = "jira",
                platformItemId = id,
                channel = placeId,
                permalink = url,
                place = "issue",
                title = topic.title,
                summary = topic.summary,
                attention = topic.attention,
                participants = topic.people.map { person ->
                    val ref = used.firstOrNull { (it.name ?: "") == person["display_name"] ?: person["name"] ?: "" }
                    // Adds jira_account_id from the user field of the first line whose name equals
                    // the person's display_name, or else name; the topic participants below do not
                    // get this field.
                    buildMap {
                        putAll(person)
                        ref?.user?.let { put("jira_account_id", it) }
                    }
                },
                statements = topic.statements,
                entityKeys = topic.entityKeys,
                lastActivity = SlackTime.iso(entry.ts.lastOrNull() ?: anchorTs, true),
                kind = "issue",
                placeLabel = "$jiraKey $title",
                blockedBy = topic.blockedBy,
                blocking = topic.blocking,
                embedding = emptyList(),
                links = links,
            )
            preparedTopics += PreparedTopic(
                title = topic.title,
                summary = topic.summary,
                attention = topic.attention,
                entityKeys = topic.entityKeys,
                participants = topic.people,
                places = listOf(
                    mapOf(
                        "platform" to "jira",
                        "url" to url,
                        "place" to "issue",
                        "place_label" to "$jiraKey $title",
                        "channel_id" to placeId,
                        "channel_name" to title,
                    )
                ),
                threadItemIds = listOf(id),
                blockedBy = topic.blockedBy,
                blocking = topic.blocking,
                embedding = emptyList(),
            )
        }

        return ClusterChannelResult(
            threads = preparedThreads,
            topics = preparedTopics,
            prompt = titlesPrompt,
            rawResponse = (
                listOf(
                    "n=$declaredTopics listed=${titles.size} finish=${payload.finishReason}\n${payload.raw}",
                ) + detailPasses.map { it.rawResponse }
                ).joinToString("\n\n---\n\n"),
            model = payload.model,
            detailPasses = detailPasses,
        )
    }

    // Asks the model whether an email thread is worth tracking; a missing reason
    // falls back to "work" or "other" depending on the verdict.
    fun classifyEmailTrack(
        title: String,
        messages: List<SlackDraftMessage>,
        selfEmail: String,
        selfName: String,
        session: VertexSession
    ): EmailTrack.Verdict {
        // selfEmail stands in for the name when selfName is empty.
        val me = whoAmI(if (selfName.isEmpty()) selfEmail else selfName, selfEmail)
        // Only the first 4 messages are shown, each cut to 500 characters, which keeps the prompt
        // small for a call limited to 256 tokens and 20 s.
        val preview = messages.take(4).joinToString("\n") { m ->
            val who = m.name ?: m.user ?: "unknown"
            val body = m.text.take(500)
            "[${m.kind ?: "message"}] $who: $body"
        }
        val prompt = """
            $me

            Decide whether ThreadPool should TRACK this email (remember it as work or correspondence).

            TRACK true: a human wrote to me; a real conversation; meeting notes; something I may need to follow up; GitHub/Jira/work notification about work I do.
            TRACK false: newsletter, promotion, marketing, mailing list, fundraising blast, social notification, automated digest, unsubscribe mail, shipping/receipt spam.

            Subject: $title
            Lines:
            $preview

            JSON only:
            {"track":false,"reason":"newsletter"}
            reason: newsletter|promo|notification|receipt|digest|work|conversation|other
        """.trimIndent()
        val generated = generateJSON(prompt, session, 256, 20000)
        // A missing track key means track, and a present value that cannot be read as a boolean
        // also falls back to true.
        val track = if (generated.obj.has("track")) generated.obj.optBoolean("track", true) else true
        val reason = generated.obj.optString("reason", "").trim()
        return EmailTrack.Verdict(
            track,
            reason.ifEmpty { if (track) "work" else "other" },
            prompt,
            generated.raw
        )
    }

    /** Cluster one Google place (email thread, chat space, or doc) into topics. */
    fun clusterGooglePlace(
        platform: String,
        placeId: String,
        title: String,
        url: String,
        selfEmail: String,
        selfName: String,
        messages: List<SlackDraftMessage>,
        activeTopics: List<ChannelActiveTopic>,
        session: VertexSession,
    ): ClusterChannelResult {
        val me = whoAmI(selfName.ifEmpty { selfEmail }, selfEmail)
        // Branching below depends on EmailKind.isEmail; "gchat" selects the Chat wording, and any
        // other non-email platform gets the document wording.
        val isEmail = EmailKind.isEmail(platform)
        val emailSrcKey = EmailKind.source(platform)
        val isChat = platform == "gchat"
        val placeLabel = when {
            isEmail -> "Place: email thread — $title. Each line is NEW content only; quoted forwards/replies were stripped. No attachments."
            isChat -> "Place: Google Chat space — $title. Each line is one message in chronological order."
            else -> "Place: Google Doc, Sheet, or Slide — $title. Each comment includes the highlighted text and the paragraph or spreadsheet row it sits on. The comment text alone is not enough."
        }
        val existingBlock =
            if (activeTopics.isEmpty()) ""
            else "\n\n            Topics we already store for this place (use existing_id only from this list — never invent an id):\n            " +
                activeTopics.joinToString("\n") { t -> "existing_id=${t.id} title=${t.title} keys=${t.entityKeys.joinToString(",")}" } +
                "\n            "
        val outSchema = if (activeTopics.isEmpty()) {
            """{"n":1,"topics":[{"title":"","i":[0]}]}"""
        } else {
            """{"n":1,"topics":[{"title":"","i":[0],"existing_id":""}]}"""
        }
        // Each line is prefixed with its index so the model can group lines by `i`.
        val transcript = messages.mapIndexed { i, m ->
            val who = m.name ?: m.user ?: "unknown"
            "$i [${m.kind ?: "message"}] $who: ${m.text}"
        }.joinToString("\n")
        val threads = mutableListOf<PreparedThread>()
        val topics = mutableListOf<PreparedTopic>()
        val detailPasses = mutableListOf<ClusterDetailPass>()
        // These keys, taken from all lines, the title and placeId, are added to every topic and
        // also serve as the fallback slice's keys.
        val keysFromText = jiraKeys(messages.map { it.text } + listOf(title, placeId))

        val titlePrompt: String
        val titlePass: GeneratedJson
        val groups: List<TitleGroup>
        val transcriptSeparator: String
        val n: Int
        val activeIds = activeTopics.map { it.id }.toSet()
        // Email skips the model title pass; Chat and documents run it with the same retry rule as
        // Slack.
        if (isEmail) {
            // An email thread is always a single topic titled from its subject.
            val emailTitle = gmailTopicTitle(title)
            // Reuses a stored topic whose title equals the cleaned subject, ignoring case, so
            // later mail with the same subject continues that topic.
            val activeTopic = activeTopics.find { it.title.equals(emailTitle, true) }
            groups = listOf(
                TitleGroup(
                    title = emailTitle,
                    ts = messages.mapNotNull { it.ts },
                    existingId = activeTopic?.id,
                ),
            )
            n = 1
            transcriptSeparator = "\n"
            titlePrompt = """
                $me

                $placeLabel
                Email: one thread → exactly one topic (title from subject/meeting name). Do not split meeting notes by section headings.
            """.trimIndent()
            // A synthetic title result: an empty object, the prompt as raw text, the session model
            // and "STOP". The debug header and model field still fill in, and no call is made.
            titlePass = GeneratedJson(JSONObject(), titlePrompt, session.model, "STOP")
        } else {
            titlePrompt = """
                $me

                $placeLabel
                ${if (isChat) {
                    "One Chat space may hold several topics — split by subject or ticket like Slack. A Jira key in the text is the attach."
                } else {
                    "One Doc, Sheet, or Slide file is usually one topic unless comments clearly belong to different tickets. A Jira key in the text is the attach."
                }}
                $existingBlock
                Lines (index, kind, text):
                $transcript

                Group the lines into work topics. Return titles and the line indexes that belong together. Do not write summaries yet.

                $SLICE_TITLE_RULES
                If there is any conversation, n is at least 1.

                Keep JSON compact and complete. Put n first. Use the line index `i`.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

                JSON only:
                $outSchema
            """.trimIndent()

            // Title pass for Chat or documents: 8192 tokens and 90 s, with up to two retries below
            // at 16384 tokens and 120 s.
            val firstPass = generateJSON(titlePrompt, session, 8192, 90000)
            val primaryGroups = titleGroups(firstPass.obj, messages, activeIds)
            val primaryN = declaredTopicCount(firstPass.obj, firstPass.raw)
            var bestTitlePass = firstPass
            var bestGroups = primaryGroups
            var bestN = primaryN
            var titleAttempts = 0
            // Ask again when the answer listed fewer topics than it declared; keep the fuller list.
            while (titleAttempts < 2 && titlesIncomplete(bestTitlePass.finishReason, bestGroups.size, bestN)) {
                titleAttempts++
                val retry = titlePrompt + """

                Previous answer declared n=$bestN but listed ${bestGroups.size} topics (finish=${bestTitlePass.finishReason}). Output the FULL list. n first, then every topic.
                """
                val pass = generateJSON(retry, session, 16384, 120000)
                val retryGroups = titleGroups(pass.obj, messages, activeIds)
                val retryN = declaredTopicCount(pass.obj, pass.raw)
                if (retryGroups.size >= bestGroups.size) {
                    bestTitlePass = pass
                    bestGroups = retryGroups
                    bestN = retryN
                }
            }
            titlePass = bestTitlePass
            transcriptSeparator = "\n"
            // When no groups come back, the fallback is one topic titled with the place title over
            // every timestamped line.
            groups = bestGroups.ifEmpty {
                listOf(
                    TitleGroup(
                        title = title,
                        ts = messages.mapNotNull { it.ts },
                        existingId = null,
                    ),
                )
            }
            n = bestN
        }

        for (g in groups) {
            // Lines are matched by the group's timestamps, with every line as the fallback when
            // none match.
            val groupRows = messages.filter { (it.ts ?: "") in g.ts.toSet() }.ifEmpty { messages }
            val groupTranscript = groupRows.joinToString(transcriptSeparator) { m ->
                val who = m.name ?: m.user ?: "unknown"
                "[${m.kind ?: "message"}] $who: ${m.text}"
            }
            // The email rules are added to the detail prompt only for email threads.
            val emailRules = if (isEmail) """

                Email rules:
                - This is ONE email thread — one topic only. Summarize the whole thread; never split meeting notes by section headings.
                - Meeting/calendar notes: title from the meeting name; summary = decisions + action items across the full note.
                - GitHub/Jira/Atlassian notification mail: title the work item (PR, ticket), not the boilerplate; pull entity_keys from the notification text.
            """ else ""
            val detailPrompt = """
                $me

                $placeLabel
                Topic title (already decided): ${g.title}
                ${g.existingId?.let { "This continues existing topic $it. Update it; do not invent another id." } ?: "This is a new topic. Do not invent a topic id."}

                Lines in THIS topic:
                $groupTranscript

                Fill in details for this one topic.
                $emailRules
                $SLICE_TITLE_RULES
                $SLICE_SUMMARY_RULES
                $SLICE_STATEMENT_RULES
                kind=star is an action statement "Starred this thread".

                People map: From/authors. Never list Me as a person.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask|action"}]}
            """.trimIndent()

            val pass = generateJSON(detailPrompt, session, 8192, 90000)
            detailPasses.add(ClusterDetailPass(g.title, detailPrompt, pass.raw))
            var topic = parseTopicSlice(pass.obj) ?: TopicSlice(
                g.title,
                groupRows.joinToString(transcriptSeparator) { m -> "${m.name ?: m.user ?: "unknown"}: ${m.text}" },
                "participated",
                keysFromText,
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
            )
            if (topic.title.isEmpty()) topic = topic.copy(title = g.title)
            val keys = (topic.entityKeys + keysFromText + jiraKeys(listOf(topic.title, topic.summary))).distinct()
            topic = topic.copy(
                entityKeys = keys,
                people = mergePeople(topic.people, groupRows, selfName, selfEmail),
            )
            // Each star line adds an action statement "Starred this thread" after the model's
            // statements, attributed to the line's name or to selfName; a star statement the model
            // already wrote is kept as well.
            val statements = topic.statements.toMutableList()
            groupRows.filter { it.kind == "star" }.forEach { r ->
                statements.add(
                    mapOf(
                        "who" to (r.name ?: selfName),
                        "when" to (r.ts ?: ""),
                        "what" to "Starred this thread",
                        "kind" to "action",
                    ),
                )
            }
            topic = topic.copy(statements = statements)

            // The item id is "<platform>:<placeId>:<first ts>" for new topics and
            // "<platform>:<placeId>:<existing id>" for continued ones.
            val firstTs = g.ts.firstOrNull() ?: messages.firstOrNull()?.ts ?: ""
            val itemId = when (val eid = g.existingId) {
                null -> "$platform:$placeId:$firstTs"
                else -> "$platform:$placeId:$eid"
            }
            // Place labels read "email <title>", "chat <title>" or "doc <title>".
            val placeKey = when {
                isEmail -> "email $title"
                isChat -> "chat $title"
                else -> "doc $title"
            }
            // Every email platform is recorded with platform "email" and place "mailbox"; Chat and
            // documents keep their platform string.
            val placeRow = mutableMapOf(
                "platform" to (if (isEmail) "email" else platform),
                "url" to url,
                "place" to (if (isEmail) "mailbox" else if (isChat) "chat" else "doc"),
                "place_label" to placeKey,
                "channel_id" to placeId,
                "channel_name" to title,
            )
            val link = mutableMapOf("ts" to firstTs, "url" to url, "item_id" to placeId)
            // Only email rows carry source, on both the place row and the link.
            if (isEmail) {
                placeRow["source"] = emailSrcKey
                link["source"] = emailSrcKey
            }
            threads.add(
                PreparedThread(
                    platform,
                    itemId,
                    placeId,
                    url,
                    if (isEmail) "email" else if (isChat) "chat" else "doc",
                    topic.title,
                    topic.summary,
                    topic.attention,
                    topic.people,
                    topic.statements,
                    topic.entityKeys,
                    SlackTime.iso(g.ts.lastOrNull() ?: firstTs, required = true),
                    if (isEmail) "mailbox" else if (isChat) "chat" else "doc",
                    placeKey,
                    topic.blockedBy,
                    topic.blocking,
                    emptyList<Double>(),
                    listOf(link),
                ),
            )
            topics.add(
                PreparedTopic(
                    title = topic.title,
                    summary = topic.summary,
                    attention = topic.attention,
                    entityKeys = topic.entityKeys,
                    participants = topic.people,
                    places = listOf(placeRow),
                    threadItemIds = listOf(itemId),
                    blockedBy = topic.blockedBy,
                    blocking = topic.blocking,
                    emptyList(),
                ),
            )
        }
        // n is 1 for email. The header joins with transcriptSeparator, which is a newline in both
        // branches.
        val clusterRaw = (listOf("n=$n listed=${groups.size} finish=${titlePass.finishReason}${transcriptSeparator}${titlePass.raw}") +
            detailPasses.map { it.rawResponse }).joinToString("\n\n---\n\n")
        return ClusterChannelResult(
            threads = threads,
            topics = topics,
            prompt = titlePrompt,
            rawResponse = clusterRaw,
            model = titlePass.model,
            detailPasses = detailPasses,
        )
    }

    /**
     * Asks for the final title and running summary of an already merged topic, with one retry and
     * then a fallback in code when the model returns nothing.
     */
    fun finalizeTopic(
        priorTitle: String,
        incomingTitle: String,
        summaries: List<String>,
        session: VertexSession,
    ): FinalizeTopicResult {
        // Summaries are numbered from 1, e.g. ["a","b"] gives "[1] a\n\n[2] b"; an empty list
        // shows the incoming title in their place.
        val numbered = summaries.mapIndexed { i, s -> "[${i + 1}] $s" }.joinToString("\n\n")
        val prompt = """
            These notes are already ONE topic. People, blocking, statements, and Slack links were merged in code — do not remap them.

            Prior title: ${priorTitle.ifEmpty { "(new)" }}
            This page's title: $incomingTitle

            Member summaries:
            ${numbered.ifEmpty { incomingTitle }}

            Write a menu-bar title and a running fact summary from the member notes. No Slack channel name.
            $SLICE_TITLE_RULES
            $SLICE_SUMMARY_RULES
            Merge overlapping notes; keep the substance. Do not shrink the summary into a second title.

            JSON only:
            {"title":"","summary":""}
        """.trimIndent()
        var gen = generateJSON(prompt, session, maxTokens = 4096, timeoutMs = 60000)
        var title = gen.obj.optString("title", "").trim()
        var summary = gen.obj.optString("summary", "")
        // The retry runs only when both fields are blank; a reply with one field filled is
        // accepted as it is.
        if (title.isEmpty() && summary.trim().isEmpty()) {
            val retry = buildString {
                append(prompt)
                appendLine()
                appendLine()
                appendLine("            Previous answer had empty title and summary. Return the same JSON with both fields filled from the member notes. Do not return empty strings.")
                append("            ")
            }
            gen = generateJSON(retry, session, maxTokens = 8192, timeoutMs = 90000)
            title = gen.obj.optString("title", "").trim()
            summary = gen.obj.optString("summary", "")
        }
        // The code fallback uses the incoming title, then the prior title, then "Topic", and
        // builds the summary from the trimmed non-empty member summaries, or from the title when
        // there are none.
        if (title.isEmpty() && summary.trim().isEmpty()) {
            title = incomingTitle.ifEmpty { priorTitle.ifEmpty { "Topic" } }
            summary = summaries.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n").ifEmpty { title }
        }
        // A reply with only a summary gets its first 80 characters as the title.
        if (title.isEmpty()) title = summary.take(80)
        // The returned prompt is the first one, even when the raw text and model come from the
        // retry; an empty summary becomes the incoming title.
        return FinalizeTopicResult(
            title,
            summary.ifEmpty { incomingTitle },
            prompt,
            gen.raw,
            gen.model,
        )
    }

    /** Gmail/Calendar subject cleanup only — not Vertex. */
    private fun gmailTopicTitle(subject: String): String {
        var s = subject.trim()
        // Strips stacked prefixes in any order and case, so "Re: FW: Re: Budget" becomes "Budget".
        while (true) {
            when {
                s.lowercase().startsWith("re:") -> s = s.drop(3).trim()
                s.lowercase().startsWith("fwd:") -> s = s.drop(4).trim()
                s.lowercase().startsWith("fw:") -> s = s.drop(3).trim()
                else -> break
            }
        }
        // A subject like Notes from “Weekly sync” becomes "Weekly sync meeting notes"; both
        // straight and curly quotes are accepted.
        Regex("""^Notes from [“\"'](.+?)[”\"']""", RegexOption.IGNORE_CASE)
            .find(s)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return "$it meeting notes" }
        // Calendar invites keep the event name before " @ ", e.g. "Invitation: Planning @ Mon
        // 10am" gives "Planning".
        Regex("""^Invitation: (.+?) @ """, RegexOption.IGNORE_CASE)
            .find(s)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // A subject made only of prefixes or blanks becomes "Email thread".
        if (s.isEmpty()) return "Email thread"
        return s
    }

    /**
     * Does this older message/thread belong on the same topic card as the incoming one?
     * Not keyword matching — model decides false when overlap is incidental.
     */
    fun belongToTopic(
        topicTitle: String,
        topicSummary: String,
        itemTitle: String,
        itemClip: String,
        session: VertexSession,
    ): BelongToTopicResult {
        // The candidate preview and the topic summary are each cut to 600 characters.
        val clip = itemClip.take(600)
        val sum = topicSummary.take(600)
        val prompt = """
            Does this older message/thread belong on the SAME topic card as the work below?

            Topic title: $topicTitle
            Topic summary: $sum

            Candidate title: $itemTitle
            Candidate preview: $clip

            belong=true only if this is clearly the same ongoing work (same ticket, same decision, same thread continuation).
            People in common or vague keyword overlap is not enough.

            JSON only:
            {"belong":false,"reason":""}
        """.trimIndent()
        // The call is limited to 128 tokens and 25 s. A missing or unreadable belong counts as
        // false, and a blank reason is replaced by a stock one that matches the verdict.
        val gen = generateJSON(prompt, session, maxTokens = 128, timeoutMs = 25000)
        val belong = gen.obj.optBoolean("belong", false)
        val reason = gen.obj.optString("reason", "").trim().ifEmpty { if (belong) "matched topic" else "not same work" }
        return BelongToTopicResult(belong, reason)
    }

    /**
     * Returns only the parsed object, with 512 tokens and 45 s. A reply that cannot be parsed
     * yields whatever parseJSONObject salvaged, possibly an empty object.
     */
    fun generateAgentAction(prompt: String, session: VertexSession): JSONObject {
        return generateJSON(prompt, session, maxTokens = 512, timeoutMs = 45000).obj
    }

    fun sameTopic(
        incomingTitle: String,
        incomingSummary: String,
        otherTitle: String,
        otherSummary: String,
        session: VertexSession,
    ): Boolean {
        // Both summaries are cut to 400 characters. The call uses 64 tokens and 20 s, and anything
        // other than a readable true for same is false.
        val incomingNotes = incomingSummary.take(400)
        val otherNotes = otherSummary.take(400)
        val prompt = """
            Are these the SAME work topic (same ticket / same change), or two different subjects that just happened around the same time?

            A title: $incomingTitle
            A notes: $incomingNotes

            B title: $otherTitle
            B notes: $otherNotes

            same=true only if a person following the tray would want one row. People in common is not enough.

            JSON only:
            {"same":false}
        """.trimIndent()
        val gen = generateJSON(prompt, session, maxTokens = 64, timeoutMs = 20000)
        return gen.obj.optBoolean("same", false)
    }

    /**
     * An empty name falls back to the id, and an empty id drops the "with Slack id" clause.
     * Prompts start with this line, so that "Me" resolves to that identity.
     */
    private fun whoAmI(name: String, slackId: String): String {
        val ident = name.takeIf { it.isNotEmpty() } ?: slackId
        val userIdClause = slackId.takeIf { it.isNotEmpty() }?.let { sid -> " with Slack id $sid" } ?: ""
        return """
            You help $ident$userIdClause keep track of their work conversations — what they owe, who owes them, and what was decided. "Me" means $ident. They may be named in a message without an @ mention.
        """.trimIndent()
    }

    /**
     * True only for titles over 40 characters that some message starts with, or that start with
     * some message's first 40 characters; shorter titles never count as quotes.
     */
    private fun looksLikeQuotedMessage(title: String, messages: List<SlackDraftMessage>): Boolean {
        val t = title.trim()
        if (t.length <= 40) return false
        return messages.any { m ->
            val mt = m.text.trim()
            mt.isNotEmpty() && (mt.startsWith(t) || t.startsWith(mt.take(40)))
        }
    }

    /**
     * Returns the first 20 whitespace-separated words joined by single spaces, so newlines and
     * runs of spaces collapse.
     */
    private fun previewWords(text: String, count: Int = 20): String =
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(count).joinToString(" ")

    /**
     * Returns the text up to the first period or newline, capped at 80 characters, so "Fix login.
     * Then deploy" gives "Fix login".
     */
    private fun shortSubject(summary: String): String {
        val first = summary.split('.', '\n').firstOrNull()?.trim() ?: summary
        return first.take(80)
    }

    /**
     * Global routes use the aiplatform host with location "global"; regional routes use the
     * "<location>-aiplatform" host. The system property replaces the host in both cases.
     */
    @Throws(MalformedURLException::class)
    private fun generateURL(project: String, location: String, model: String, global: Boolean): URL {
        val host = System.getProperty("threadpool.vertex.url")?.trimEnd('/')
        val spec = if (global) {
            "${host ?: "https://aiplatform.googleapis.com"}/v1/projects/$project/locations/global/publishers/google/models/$model:generateContent"
        } else {
            "${host ?: "https://$location-aiplatform.googleapis.com"}/v1/projects/$project/locations/$location/publishers/google/models/$model:generateContent"
        }
        return URL(spec)
    }

    /// Call Vertex's generateContent, force JSON output, and parse it.
    private fun generateJSON(prompt: String, session: VertexSession, maxTokens: Int, timeoutMs: Int = 60_000): GeneratedJson {

        // If Vertex hit the token limit or returned an empty object, retry once with a larger
        // budget and a longer timeout; the retry is kept only if it has content.
        val first = generateJSONOnce(prompt, session, maxTokens = maxTokens, timeoutMs = timeoutMs, thinkingBudget = 0)
        // Retries when the reply stopped at MAX_TOKENS or parsed to an empty object. The budget
        // doubles with a floor of 16384, so 8192 becomes 16384 and 16384 becomes 32768, and the
        // timeout grows by 30 s.
        if (first.finishReason == "MAX_TOKENS" || first.obj.length() == 0) {
            val retried = generateJSONOnce(prompt, session, maxTokens = maxOf(maxTokens * 2, 16384), timeoutMs = timeoutMs + 30_000, thinkingBudget = 0)
            // If the retry is still empty, the first reply is returned, so callers see an empty
            // object rather than an exception.
            if (retried.obj.length() > 0) return retried
        }
        return first
    }

    /// Public bridge into the private generate path.
    fun generateJSONPublic(prompt: String, session: VertexSession, maxTokens: Int): GeneratedJson =
        generateJSON(prompt, session, maxTokens)

    /// generateContent request body for the given token budget; thinkingConfig is included only
    /// when asked for.
    private fun generateJSONOnceBody(prompt: String, maxTokens: Int, thinkingBudget: Int, includeThinking: Boolean): ByteArray {
        // Sends a single user turn; temperature 0.2 and responseMimeType application/json ask for
        // bare JSON. thinkingConfig is added only when includeThinking is set.
        val request = JSONObject()
            .put("contents", JSONArray().put(JSONObject()
                .put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            .put("generationConfig", JSONObject().apply {
                put("temperature", 0.2)
                put("maxOutputTokens", maxTokens)
                put("responseMimeType", "application/json")
                if (includeThinking) put("thinkingConfig", JSONObject().put("thinkingBudget", thinkingBudget))
            })
        return request.toString().toByteArray()
    }

    /// One generateContent call over the candidate routes. A 400 that mentions thinking means the
    /// model rejects thinkingConfig, so the request is resent once without it. The first route that
    /// succeeds is cached; a 404 moves on to the next route, any other error is thrown.
    private fun generateJSONOnce(prompt: String, session: VertexSession, maxTokens: Int, timeoutMs: Int, thinkingBudget: Int): GeneratedJson {
        // body is a var: after a thinking rejection it stays without thinkingConfig for the
        // remaining routes of this call.
        var body = generateJSONOnceBody(prompt, maxTokens, thinkingBudget, includeThinking = true)
        // Fallback models follow the session's own, and distinct removes a repeat. A session model
        // of "gemini-2.5-flash" therefore gives 3 models and 6 routes.
        val models = listOf(session.model, "gemini-2.5-flash", "gemini-2.0-flash-001", "gemini-2.5-flash-lite")
        val route = generateRoute
        val candidateModels = if (route == null) models.distinct() else listOf(route.first)
        // Without a cached route, each model is tried regionally first, then on the global endpoint.
        val routes = if (route != null) listOf(route)
            else candidateModels.flatMap { model -> listOf(model to false, model to true) }

        var lastError = "Vertex returned no text"
        for ((model, global) in routes) {
            val endpoint = generateURL(session.project, session.location, model, global)
            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
            }
            connection.outputStream.use { it.write(body) }
            var code = connection.responseCode
            var bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)?.readBytes() ?: ByteArray(0)
            // A 400 whose body mentions "thinking" is resent once on the same route, over a new
            // connection and without thinkingConfig; any other 400 goes on to the throw below.
            if (code == 400 && String(bytes).contains("thinking")) {
                body = generateJSONOnceBody(prompt, maxTokens, thinkingBudget, includeThinking = false)
                val retry = (endpoint.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    doOutput = true
                }
                retry.outputStream.use { it.write(body) }
                code = retry.responseCode
                bytes = (if (code in 200..299) retry.inputStream else retry.errorStream)?.readBytes() ?: ByteArray(0)
            }
            // A 404 moves on to the next route, and any other non-2xx code throws at once. With a
            // cached route there is only one route, so a 404 there reaches the final throw.
            if (code !in 200..299) {
                lastError = String(bytes).take(240).ifEmpty { "Vertex $code" }
                if (code == 404) continue
                throw AuthException("Vertex $code $lastError")
            }
            // The route is cached before decoding, so it stays cached even if decodeGenerated then
            // throws.
            generateRoute = model to global
            return decodeGenerated(bytes, model)
        }
        throw AuthException("Vertex 404 $lastError")
    }

    /// Pulls the answer text out of the first candidate and parses it as JSON.
    private fun decodeGenerated(data: ByteArray, model: String): GeneratedJson {
        // Only the first candidate is read, and a missing candidates array or first candidate
        // throws. finishReason is "" when absent.
        val response = JSONObject(String(data))
        val candidates = response.optJSONArray("candidates")
            ?: throw AuthException("Vertex returned no text")
        val candidate = candidates.optJSONObject(0)
            ?: throw AuthException("Vertex returned no text")
        val finishReason = candidate.optString("finishReason", "")
        val parts = candidate.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
        val sb = StringBuilder()
        for (i in 0 until parts.length()) {
            val part = parts.optJSONObject(i) ?: continue
            // Thought parts are skipped; only answer text is kept.
            if (part.optBoolean("thought")) continue
            sb.append(part.optString("text", ""))
        }
        val text = sb.toString()
        // A reply with no parts, or only thought parts, counts as no text and throws.
        if (text.isEmpty()) throw AuthException("Vertex returned no text")
        return GeneratedJson(parseJSONObject(text), text, model, finishReason)
    }

    /// Topic count the model declared under "n" or "count"; falls back to scanning the raw text.
    private fun declaredTopicCount(obj: JSONObject, raw: String): Int {
        // n is checked before count. When neither was parsed, the raw text is searched, so a
        // truncated '{"n": 4, "topics": [' yields 4; the result is 0 when nothing is found.
        if (obj.has("n")) return obj.optInt("n", 0)
        if (obj.has("count")) return obj.optInt("count", 0)
        val match = Regex("\"n\"\\s*:\\s*(\\d+)").find(raw) ?: return 0
        return match.groupValues[1].toIntOrNull() ?: 0
    }

    /**
     * A declared count of 0 is treated as unknown, so then only MAX_TOKENS or an empty group list
     * count as incomplete.
     */
    private fun titlesIncomplete(finish: String, groups: Int, declared: Int): Boolean =
        finish == "MAX_TOKENS" || groups == 0 || (declared > 0 && groups < declared)

    /// Builds title groups from the "topics" rows. Message indexes win over explicit timestamps,
    /// and an existing id is kept only if it is known.
    private fun titleGroups(obj: JSONObject, messages: List<SlackDraftMessage>, knownIds: Set<String>): List<TitleGroup> {
        // With no topics array the result is an empty list, which callers treat as a reason to
        // retry or fall back.
        val rows = obj.optJSONArray("topics") ?: return emptyList()
        val out = mutableListOf<TitleGroup>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val title = row.optString("title", "").trim()
            // Indexes are mapped through messages, and out-of-range indexes or messages without ts
            // drop out; i=[0,2,9] over 3 messages keeps the ts of 0 and 2.
            val fromIndex = jsonIntList(row.optJSONArray("i")).mapNotNull { idx -> messages.getOrNull(idx)?.ts }
            // Timestamps under message_ts, or else ts, are used only when no index resolved;
            // salvaged rows supply both.
            val rawTs = jsonStringList(row.optJSONArray("message_ts")).ifEmpty { jsonStringList(row.optJSONArray("ts")) }
            val ts = fromIndex.ifEmpty { rawTs }
            val rawId = row.optString("existing_id", "").trim()
            val existing = if (rawId in knownIds) rawId else null
            // Rows with neither a title nor any timestamp are skipped, while a row with timestamps
            // but no title is kept with an empty title.
            if (title.isNotEmpty() || ts.isNotEmpty()) {
                out.add(TitleGroup(title, ts, existing))
            }
        }
        return out
    }

    /// True when the text mentions threadpool and asks for a new topic.
    private fun isCreateTopicCommand(text: String): Boolean {
        // Requires "@threadpool", or threadpool as a word at the start or after whitespace, plus
        // one of three phrasings. "@ThreadPool please start a new topic" matches, and "start a new
        // topic" without the mention does not.
        val lower = text.lowercase(Locale.ROOT)
        val mentions = lower.contains("@threadpool") || Regex("(^|\\s)threadpool\\b").containsMatchIn(lower)
        if (!mentions) return false
        if (lower.contains("new topic for this")) return true
        // Allows up to 80 characters between the verb and "topic"; the split form allows 40.
        if (Regex("\\b(create|start|open|make)\\b.{0,80}\\btopic\\b").containsMatchIn(lower)) return true
        if (Regex("\\bsplit\\b.{0,40}\\btopic\\b").containsMatchIn(lower)) return true
        return false
    }

    // Each seeded thread becomes its own forced group, inheriting the title of the first
    // existing group that held any of its messages; the remaining groups keep what is left.
    private fun applySeedNewTopics(
        groups: List<TitleGroup>,
        messages: List<SlackDraftMessage>
    ): List<TitleGroup> {
        // forceNew is cleared first, so this method alone decides which groups are forced.
        val mapped = groups.map { it.copy(forceNew = false) }
        val seeds = messages.filter { it.seedNewTopic || isCreateTopicCommand(it.text) }
        if (seeds.isEmpty()) return mapped
        // Seeds collapse to Slack thread keys: the thread ts if set, else the message's own ts.
        // Several seed commands in one thread therefore make one forced group.
        val seedKeys = seeds
            .mapNotNull { m ->
                slackThreadKey(m.threadTs, m.ts).takeIf { it.isNotEmpty() }
            }
            .toSet()
        val forced = mutableListOf<TitleGroup>()
        val used = mutableSetOf<String>()
        for (key in seedKeys) {
            // Messages already claimed by an earlier seed thread are skipped, and a thread with
            // nothing left adds no group.
            val ts = tsInThread(messages, key).filter { it !in used }
            if (ts.isEmpty()) continue
            used.addAll(ts)
            // Example: group "Deploy" holds ts 1.0 and 2.0, and a seed reply 1.1 sits in thread
            // 1.0. The result is a forced "Deploy" [1.0, 1.1] and the remaining "Deploy" [2.0]; a
            // thread held by no group is titled "Follow-up".
            val inherited = mapped.firstOrNull { g ->
                g.ts.any { it in ts }
            }?.title
            val title = inherited ?: "Follow-up"
            // Forced groups carry no existingId, so they never continue a stored topic.
            forced += TitleGroup(title = title, ts = ts, existingId = null, forceNew = true)
        }
        val rest = mapped.mapNotNull { g ->
            val remaining = g.ts.filter { it !in used }
            // Groups left empty by seeding are dropped, and forced groups come first in the
            // result.
            if (remaining.isEmpty()) null else g.copy(ts = remaining, forceNew = false)
        }
        return forced + rest
    }

    /**
     * Returns the timestamps of every message whose thread key equals key, the root included,
     * since its own ts is the key; messages without ts are left out.
     */
    private fun tsInThread(messages: List<SlackDraftMessage>, key: String): List<String> =
        messages.mapNotNull { m ->
            if (slackThreadKey(m.threadTs, m.ts) == key) m.ts else null
        }

    /**
     * Blank values count as missing. When both are missing the key is empty, and
     * applySeedNewTopics discards it.
     */
    private fun slackThreadKey(threadTs: String?, ts: String?): String {
        val t = threadTs?.trim().orEmpty()
        if (t.isNotEmpty()) return t
        return ts?.trim().orEmpty()
    }

    private fun realPersonName(raw: String, selfName: String, selfSlackId: String): String? {
        val n = raw.trim()
        val lower = n.lowercase()
        if (n.isEmpty() || lower == "@user" || lower == "user") return null
        if (lower == "me" || lower == "myself" || n == selfSlackId) {
            return selfName.takeIf { it.isNotEmpty() }
        }
        return n
    }

    private fun mergePeople(
        modelPeople: List<Map<String, String>>,
        messages: List<SlackDraftMessage>,
        selfName: String,
        selfSlackId: String
    ): List<Map<String, String>> {
        // Keys are lowercased names, so one person written in two casings becomes one row.
        // Insertion order puts transcript speakers first, then people that only the model named.
        val byName = linkedMapOf<String, MutableMap<String, String>>()
        for (m in messages) {
            val name = realPersonName(m.name ?: m.user ?: "", selfName, selfSlackId) ?: continue
            val key = name.lowercase()
            // getOrPut keeps the row built from the person's first message in the slice, with that
            // message's ts and user id.
            byName.getOrPut(key) {
                mutableMapOf(
                    "name" to name,
                    "involvement" to "in conversation",
                    "last_at" to (m.ts ?: ""),
                    "slack_user_id" to (m.user ?: "")
                )
            }
        }
        for (person in modelPeople) {
            val rawName = person["name"].orEmpty()
            val name = realPersonName(rawName, selfName, selfSlackId) ?: continue
            val key = name.lowercase()
            // The model's spelling replaces the transcript's name, and its non-empty involvement
            // and last_at overwrite the defaults; slack_user_id stays as taken from the
            // transcript.
            val row = byName.getOrPut(key) { mutableMapOf("name" to name) }
            row["name"] = name
            person["involvement"]?.takeIf { it.isNotEmpty() }?.let { row["involvement"] = it }
            person["last_at"]?.takeIf { it.isNotEmpty() }?.let { row["last_at"] = it }
        }
        return byName.values.map { it.toMap() }
    }

    private fun parseTopicSlice(row: JSONObject): TopicSlice? {
        val title = row.optString("title", "").trim()
        val summary = row.optString("summary", "")
        // A null result marks the reply as unusable and makes callers build their fallback slice.
        // A summary made only of spaces still counts, since it is not trimmed.
        if (title.isEmpty() && summary.isEmpty()) return null
        val people = jsonObjectList(row.optJSONArray("people")).mapNotNull { p ->
            val name = p.optString("name", "")
            // People without a name are dropped.
            if (name.isEmpty()) null else mapOf(
                "name" to name,
                "involvement" to p.optString("involvement", ""),
                "last_at" to p.optString("last_at", "")
            )
        }
        val statements = jsonObjectList(row.optJSONArray("statements")).mapNotNull s@{ s ->
            val what = s.optString("what", "").trim()
            // Statements with empty text or over 420 characters are dropped. An unknown kind is
            // left off the row instead of rejecting it, and an optional ts is kept.
            if (what.isEmpty() || what.length > 420) return@s null
            val kind = s.optString("kind", "").lowercase()
            val kindOk = kind in setOf("commitment", "decision", "opinion", "ask", "action")
            mutableMapOf(
                "who" to s.optString("who", "unknown"),
                "when" to s.optString("when", ""),
                "what" to what
            ).also { m ->
                if (kindOk) m["kind"] = kind
                val ts = s.optString("ts", "")
                if (ts.isNotEmpty()) m["ts"] = ts
            }
        }
        // An empty title falls back to the first 80 characters of the summary, and attention
        // defaults to "participated".
        return TopicSlice(
            title = title.ifEmpty { summary.take(80) },
            summary = summary,
            attention = row.optString("attention", "participated"),
            entityKeys = jsonStringList(row.optJSONArray("entity_keys")),
            people = people,
            statements = statements,
            blockedBy = jsonStringList(row.optJSONArray("blocked_by")),
            blocking = jsonStringList(row.optJSONArray("blocking"))
        )
    }

    /**
     * Never returns null: it tries a plain decode, then repair, then salvage. Salvage may give an
     * empty object, which generateJSON treats as a reason to retry.
     */
    @Throws(JSONException::class)
    private fun parseJSONObject(text: String): JSONObject {
        decodeObject(text)?.let { return it }
        // Try to close truncated JSON and decode what we got.
        decodeObject(repairTruncatedJSON(text))?.let { return it }
        // Last resort: salvage titles, timestamps and indexes from the garbled text.
        return salvageTitleTopics(text)
    }

    /**
     * Cuts from the first { to the last }, so text around the object, such as code fences, is
     * ignored; a parse error gives null.
     */
    private fun decodeObject(text: String): JSONObject? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        val raw = if (start >= 0 && end >= start) text.substring(start, end + 1) else text
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Closes an unfinished JSON object (open strings and brackets) so truncated responses can be decoded. */
    private fun repairTruncatedJSON(text: String): String {
        // Everything before the first { is dropped before repairing.
        var s = text.trim()
        s.indexOf('{').takeIf { it >= 0 }?.let { s = s.substring(it) }
        // Drop a dangling partial field that follows the last complete value.
        val lastComma = s.lastIndexOf(',')
        // A tail after the last comma with no } or ] is taken as a partial field and cut.
        // '{"n":2,"topics":[{"title":"A","i":[0]},{"title":"B","i":[1' loses ',"i":[1'.
        if (lastComma >= 0) {
            val tail = s.substring(lastComma + 1).trim()
            if (!tail.contains('}') && !tail.contains(']')) s = s.substring(0, lastComma)
        }
        // Close an open string, then any open arrays and objects.
        var inString = false
        var escaped = false
        // The first scan only decides whether the text ends inside a string. A backslash skips the
        // next character, so an escaped quote does not toggle the state.
        for (ch in s) {
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> inString = !inString
            }
        }
        if (inString) s += "\""
        // The closers still owed, innermost last, so they are appended in reverse.
        val closers = ArrayDeque<Char>()
        escaped = false
        inString = false
        // The second scan tracks brackets outside strings, and a closer pops whatever is on top.
        // For the example above the stack is } ] }, and appending in reverse gives
        // '…{"title":"B"}]}', which parses with topic B and no indexes.
        for (ch in s) {
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> inString = !inString
                !inString -> when (ch) {
                    '[' -> closers.addLast(']')
                    '{' -> closers.addLast('}')
                    ']', '}' -> closers.removeLastOrNull()
                }
            }
        }
        while (closers.isNotEmpty()) s += closers.removeLast()
        return s
    }

    /** Last-resort salvage: extract "title", "message_ts" and "i" per topic via regex. */
    @Throws(JSONException::class)
    private fun salvageTitleTopics(text: String): JSONObject {
        // Matches every "title": "…" pair, escapes included. Each match becomes a topic row whose
        // message_ts and i are read from the text after it; finding no titles gives an empty
        // object.
        val titleRe = Regex("\"title\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        val topics = JSONArray()
        for (match in titleRe.findAll(text)) {
            val title = match.groupValues[1]
            // message_ts and i values come after the title.
            val rest = text.substring(match.range.last + 1)
            topics.put(JSONObject().put("title", title).put("message_ts", JSONArray(salvageTimestamps(rest))).put("i", JSONArray(salvageIndexes(rest))))
        }
        return if (topics.length() == 0) JSONObject() else JSONObject().put("topics", topics)
    }

    /**
     * Reads the digits inside the first "i" array after the title, up to the next ], or to the end
     * of a truncated reply; '"i":[0, 3, 1' gives [0, 3, 1].
     */
    private fun salvageIndexes(rest: String): List<Int> {
        val key = rest.indexOf("\"i\"").takeIf { it >= 0 } ?: return emptyList()
        val rb = rest.substring(key + 3)
        val open = rb.indexOf('[').takeIf { it >= 0 } ?: return emptyList()
        val close = rb.indexOf(']', open + 1).let { if (it >= 0) it else rb.length }
        return rb.substring(open + 1, close).split(Regex("[^0-9]+")).mapNotNull { it.toIntOrNull() }
    }

    /**
     * Only quoted digits.digits values count, such as "1712.0001"; other entries in the array are
     * ignored.
     */
    private fun salvageTimestamps(rest: String): List<String> {
        // Read only up to the closing bracket so timestamps of later topics are not picked up.
        val key = rest.indexOf("\"message_ts\"").takeIf { it >= 0 } ?: return emptyList()
        val rb = rest.substring(key + "\"message_ts\"".length)
        val open = rb.indexOf('[').takeIf { it >= 0 } ?: return emptyList()
        val close = rb.indexOf(']', open + 1).let { if (it >= 0) it else rb.length }
        return Regex("\"(\\d+\\.\\d+)\"").findAll(rb.substring(open + 1, close)).map { it.groupValues[1] }.toList()
    }

    /**
     * Non-string entries become their toString text, and empty strings are dropped.
     */
    private fun jsonStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.opt(it)?.toString()?.takeIf(String::isNotEmpty) }
    }

    /**
     * Numbers are truncated by toInt, so 2.0 gives 2; numeric strings are parsed, and any other
     * entry is skipped.
     */
    private fun jsonIntList(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { idx ->
            when (val v = arr.opt(idx)) {
                is Number -> v.toInt()
                else -> v?.toString()?.toIntOrNull()
            }
        }
    }

    /**
     * Entries that are not objects are skipped.
     */
    private fun jsonObjectList(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * Grabs Jira-style keys out of the given texts, in order of first appearance.
     * Captures the key shape (uppercase project + digits) — it does NOT need to be known.
     */
    private fun jiraKeys(texts: List<String>): List<String> {
        // Project prefix: an uppercase-led token of 2 to 10 chars.
        val re = Regex("\\b[A-Z][A-Z0-9]{1,9}-\\d+\\b")
        // The linked set keeps first-appearance order and drops repeats. "LOOPLAT-189 and
        // LOOPLAT-189" gives one key, while "A-1" has too short a prefix to match.
        val seen = linkedSetOf<String>()
        for (text in texts) for (match in re.findAll(text)) seen += match.value
        return seen.toList()
    }

    /**
     * Verdict from belongToTopic, with the model's reason or a stock one.
     */
    data class BelongToTopicResult(val belong: Boolean, val reason: String)

    /**
     * One group from the title pass: its title, the message timestamps it covers, a stored topic
     * id only when it is known, and forceNew, set only by applySeedNewTopics.
     */
    private data class TitleGroup(
        val title: String,
        val ts: List<String>,
        val existingId: String?,
        val forceNew: Boolean = false,
    )
}
