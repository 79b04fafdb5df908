/*
 * Answers a question about one space and shapes the answer for chat. `ask` first picks topic ids.
 * On a follow-up with pinned topics it uses those directly; otherwise it embeds the question and
 * ranks the local topic index by nearness. It then asks the server for ciphertext cards for those
 * ids, decrypts them with the space's E2EE SDK, fills placeholder titles from the local index,
 * replaces Slack user ids with names, and has `AskJudgeService` produce the answer through the
 * configured AI provider. The three `JSONObject` extensions then turn that answer object into
 * citation, topic and action lists.
 */
package ai.pellevio.threadpool.ask

import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.ai.AiProviderResolver
import ai.pellevio.threadpool.ai.AskJudgeCard
import ai.pellevio.threadpool.ai.AskJudgeService
import ai.pellevio.threadpool.ai.AskJudgeTurn
import ai.pellevio.threadpool.ai.AskMemory
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexNearest
import ai.pellevio.threadpool.settings.AppSettings

import android.content.Context

import kotlin.math.max

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Space RAG: picks topics from the local index (or pinned follow-up topics) →
 * /ask_retrieve (ciphertext) → decrypt → judge.
 */
object AskService {

    /**
     * Throws `AuthException` in four cases: a blank question, an empty local index for the space,
     * no topic ids selected, or no stored E2EE SDK for the space. Otherwise it returns the judge's
     * JSON, with any Slack ids left in `answer` mapped to names.
     */
    suspend fun ask(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        question: String,
        history: List<AskJudgeTurn> = emptyList(),
        pinnedTopicIds: List<String> = emptyList()
    ): JSONObject {
        val q = question.trim()
        if (q.isEmpty()) throw AuthException("Question required")

        // With no indexed topics for the space there is nothing to rank or fall back to, so the
        // method stops before any network call.
        val db = TopicIndexDatabase(context)
        if (db.count(spaceId) == 0) {
            throw AuthException("Local topic index required — sync topics or run ingest first")
        }

        // Only the most recent user turn feeds follow-up detection; an empty history is passed
        // separately to `isFollowUp`.
        val lastUserText = history.lastOrNull { it.role == "user" }?.text
        val isFollowUp = AskMemory.isFollowUp(
            q,
            history.isEmpty(),
            lastUserText
        )
        // Deduplicated pinned ids serve both as the follow-up shortlist and as ids that get
        // boosted in the search path.
        val focus = AskMemory.uniqueIds(pinnedTopicIds)

        var selectedIds = emptyList<String>()
        var cosineScores: Map<String, Double> = emptyMap()

        // A follow-up with pinned topics skips the embedding call entirely and sends at most the
        // first six pinned ids.
        if (isFollowUp && focus.isNotEmpty()) {
            selectedIds = focus.take(6)
            cosineScores = AskMemory.cosineMap(focus)
        } else {
            // Every indexed topic for the space is loaded so that nearest-neighbour ranking can
            // run on the device.
            val baseTopics = db.fetchAllUnbounded(spaceId)
            // When this block fails, the failure is rethrown if it is a cancellation or if there
            // are no pinned ids. Otherwise it is swallowed, and the pinned fallback below takes
            // over.
            runCatching {
                val vertex = ThreadPoolAPI.vertexSession(auth, session)
                val vectors = withContext(Dispatchers.IO) { VertexClient.embedMany(listOf(q), vertex) }
                val queryEmbedding = vectors.firstOrNull()
                // An embedding whose length is not `EMBED_DIM` is ignored, which leaves
                // `selectedIds` empty.
                if (queryEmbedding != null && queryEmbedding.size == VertexClient.EMBED_DIM) {
                    // The eight nearest topics are passed to `askCandidates`, which yields ids and
                    // scores for the question.
                    val hits = TopicIndexNearest.nearest(baseTopics, queryEmbedding, 8)
                    val (candidateIds, candidateScores) = TopicIndexNearest.askCandidates(q, hits)
                    selectedIds = AskMemory.mergeTopicIds(candidateIds, focus, isFollowUp)
                    val merged = candidateScores.toMutableMap()
                    // Each pinned id's score is raised to at least 0.99. For example, 0.42 becomes
                    // 0.99 while 0.995 stays, and a pinned id with no score gets 0.99.
                    for (id in focus) {
                        val boosted = max(merged[id] ?: 0.0, 0.99)
                        merged[id] = boosted
                    }
                    cosineScores = merged
                }
            }.onFailure { if (it is CancellationException || focus.isEmpty()) throw it }

            // This covers a failed or empty search while pinned topics exist: the first six pinned
            // ids are used instead.
            if (selectedIds.isEmpty() && focus.isNotEmpty()) {
                selectedIds = focus.take(6)
                cosineScores = AskMemory.cosineMap(focus)
            }
        }

        if (selectedIds.isEmpty()) {
            throw AuthException("Local topic index required — sync topics or run ingest first")
        }

        val settings = AppSettings.load(context)
        val spaceSdk = SpaceKeyStore.sdk(context, spaceId)
            ?: throw AuthException("E2EE SDK unavailable — unlock another device or use recovery")

        // Judge encryption is requested for every provider kind except `COMPANY`, and the flag is
        // passed to `askRetrieve`.
        val encryptJudge = settings.kind() != AiProviderKind.COMPANY
        val (cardRows, slackNames) = ThreadPoolAPI.askRetrieve(
            auth, session, q, selectedIds, cosineScores, encryptJudge
        )

        // Each card is replaced in `cardRows` at the same index by its decrypted form. Entries
        // that are not objects are skipped and left unchanged.
        for (i in 0 until cardRows.length()) {
            val card = cardRows.optJSONObject(i) ?: continue
            val decrypted = TopicE2EE.decryptAskCard(card, spaceSdk)
            // A decrypted title that is empty or equals `PLACEHOLDER` is replaced from the local
            // index, but only when the local title is real. The local summary is copied only if it
            // is non-empty.
            if ((decrypted.optString("title", "") == TopicE2EE.PLACEHOLDER || decrypted.optString("title", "").isEmpty())) {
                val id = decrypted.optString("id", "")
                val local = db.fetchOne(spaceId, id)
                if (local != null && local.title.isNotEmpty() && local.title != TopicE2EE.PLACEHOLDER) {
                    decrypted.put("title", local.title)
                    if (local.summary.isNotEmpty()) decrypted.put("summary", local.summary)
                }
            }
            cardRows.put(i, decrypted)
        }

        val judgeCards = rewriteSlackIdsOnCards(
            AskJudgeService.parseCards(cardRows),
            slackNames
        )

        // A second Vertex session is requested here for the answer step, separate from the one
        // used for embedding.
        val vertexForLlm = ThreadPoolAPI.vertexSession(auth, session)
        val provider = AiProviderResolver.resolve(context, settings.kind(), vertexForLlm)
        val result = AskJudgeService.judge(
            q,
            judgeCards,
            provider,
            history
        )

        // Safety net: if the judge still echoed a raw `<@U…>`, apply the
        // server-supplied name map deterministically.
        val answer = result.optString("answer", "")
        if (answer.isNotEmpty() && AskMemory.slackUserIds(answer).isNotEmpty()) {
            result.put("answer", AskMemory.applyNameMap(answer, slackNames))
        }

        return result
    }

    /**
     * Joins every card's text into one string to find Slack ids in a single pass. It narrows the
     * name map to the ids found, then rewrites titles, summaries, people, and the `who` and `what`
     * values of statements. Each early return gives back the original list untouched.
     */
    private fun rewriteSlackIdsOnCards(
        cards: List<AskJudgeCard>,
        names: Map<String, String>
    ): List<AskJudgeCard> {
        if (names.isEmpty()) return cards
        val corpus = cards.joinToString("") { card ->
            "${card.title} ${card.summary} ${card.people.joinToString(" ")} ${card.statements}"
        }
        val ids = AskMemory.slackUserIds(corpus)
        if (ids.isEmpty()) return cards
        // Ids with no entry in `names` are dropped from the map, so they stay as raw ids in the
        // text.
        val subset = ids.mapNotNull { id -> names[id]?.let { id to it } }.toMap()
        if (subset.isEmpty()) return cards
        return cards.map { card ->
            card.copy(
                title = AskMemory.applyNameMap(card.title, subset),
                summary = AskMemory.applyNameMap(card.summary, subset),
                people = card.people.map { AskMemory.applyNameMap(it, subset) },
                statements = card.statements.map { stmt ->
                    stmt.mapValues { (k, v) ->
                        if (k == "who" || k == "what") AskMemory.applyNameMap(v, subset) else v
                    }
                }
            )
        }
    }
}

/**
 * First builds an id-to-title map from `topics` for the title fallback. It then keeps only
 * citations that have both a `topicId` and a non-blank quote. `who` defaults to "unknown", and an
 * empty `url` becomes null.
 */
fun JSONObject.toAskChatCitations(): List<AskChatCitation> {
    val topics = optJSONArray("topics") ?: JSONArray()
    val titleById = buildMap {
        for (i in 0 until topics.length()) {
            val topic = topics.optJSONObject(i) ?: continue
            val id = topic.optString("id", "")
            // Topics that have an id but no title are mapped to "Topic"; entries with empty ids
            // are never added.
            if (id.isNotEmpty()) put(id, topic.optString("title", "Topic"))
        }
    }
    val arr = optJSONArray("citations") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val topicId = o.optString("topicId", "")
            val quote = o.optString("quote", "").trim()
            if (topicId.isEmpty() || quote.isEmpty()) continue
            // Encrypted placeholder titles fall back to the topic list, then to a generic label.
            val title = o.optString("title").takeIf { it.isNotEmpty() && it != TopicE2EE.PLACEHOLDER }
                ?: titleById[topicId]?.takeIf { it != TopicE2EE.PLACEHOLDER } ?: "Topic"
            add(
                AskChatCitation(
                    topicId = topicId,
                    title = title,
                    quote = quote,
                    who = o.optString("who", "unknown"),
                    whenText = o.optString("when", ""),
                    url = o.optString("url", "").takeIf { it.isNotEmpty() },
                )
            )
        }
    }
}

/**
 * Skips entries whose id is empty. Titles are taken as they are, with "Topic" when missing, and
 * placeholder titles are not replaced here.
 */
fun JSONObject.toAskChatTopics(): List<AskChatTopicRef> {
    val arr = optJSONArray("topics") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            if (id.isEmpty()) continue
            add(AskChatTopicRef(topicId = id, title = o.optString("title", "Topic")))
        }
    }
}

/**
 * Every object entry becomes an action, even one with an empty `type`. Empty strings become null,
 * and missing array elements become "". Absent `threadIds` and `threadTitles` turn into empty
 * lists, but absent candidate arrays stay null.
 */
fun JSONObject.toAskChatActions(): List<AskChatAction> {
    val arr = optJSONArray("actions") ?: JSONArray()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            add(
                AskChatAction(
                    type = o.optString("type", ""),
                    keepId = o.optString("keepId", "").ifEmpty { null },
                    dropId = o.optString("dropId", "").ifEmpty { null },
                    keepTitle = o.optString("keepTitle", "").ifEmpty { null },
                    dropTitle = o.optString("dropTitle", "").ifEmpty { null },
                    topicId = o.optString("topicId", "").ifEmpty { null },
                    topicTitle = o.optString("topicTitle", "").ifEmpty { null },
                    threadIds = o.optJSONArray("threadIds")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    } ?: emptyList(),
                    threadTitles = o.optJSONArray("threadTitles")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    } ?: emptyList(),
                    newTitle = o.optString("newTitle", "").ifEmpty { null },
                    reason = o.optString("reason", "").ifEmpty { null },
                    candidateIds = o.optJSONArray("candidateIds")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    },
                    candidateTitles = o.optJSONArray("candidateTitles")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    },
                    candidateSummaries = o.optJSONArray("candidateSummaries")?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }
                    },
                )
            )
        }
    }
}
