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

import org.json.JSONObject

/**
 * Space RAG: picks topics from the local index (or pinned follow-up topics) →
 * /ask_retrieve (ciphertext) → decrypt → judge.
 */
object AskService {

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

        val db = TopicIndexDatabase(context)
        if (db.count(spaceId) == 0) {
            throw AuthException("Local topic index required — sync topics or run ingest first")
        }

        val lastUserText = history.lastOrNull { it.role == "user" }?.text
        val isFollowUp = AskMemory.isFollowUp(
            q,
            history.isEmpty(),
            lastUserText
        )
        val focus = AskMemory.uniqueIds(pinnedTopicIds)

        var selectedIds = emptyList<String>()
        var cosineScores: Map<String, Double> = emptyMap()

        if (isFollowUp && focus.isNotEmpty()) {
            selectedIds = focus.take(6)
            cosineScores = AskMemory.cosineMap(focus)
        } else {
            val baseTopics = db.fetchAllUnbounded(spaceId)
            runCatching {
                val vertex = ThreadPoolAPI.vertexSession(auth, session)
                val vectors = VertexClient.embedMany(listOf(q), vertex)
                val queryEmbedding = vectors.firstOrNull()
                if (queryEmbedding != null && queryEmbedding.size == 768) {
                    val hits = TopicIndexNearest.nearest(baseTopics, queryEmbedding, 8)
                    val (candidateIds, candidateScores) = TopicIndexNearest.askCandidates(q, hits)
                    selectedIds = AskMemory.mergeTopicIds(candidateIds, focus, isFollowUp)
                    val merged = candidateScores.toMutableMap()
                    for (id in focus) {
                        val boosted = max(merged[id] ?: 0.0, 0.99)
                        merged[id] = boosted
                    }
                    cosineScores = merged
                }
            }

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

        val encryptJudge = settings.kind() != AiProviderKind.COMPANY
        val (cardRows, slackNames) = ThreadPoolAPI.askRetrieve(
            auth, session, q, selectedIds, cosineScores, encryptJudge
        )

        for (i in 0 until cardRows.length()) {
            val card = cardRows.optJSONObject(i) ?: continue
            val decrypted = TopicE2EE.decryptAskCard(card, spaceSdk)
            if ((decrypted.optString("title", "") == "[E2EE]" || decrypted.optString("title", "").isEmpty())) {
                val id = decrypted.optString("id", "")
                val local = db.fetchOne(spaceId, id)
                if (local != null && local.title.isNotEmpty() && local.title != "[E2EE]") {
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
