/*
 * Answers or fact-checks one meeting utterance against the AskCards it is given. Questions and
 * claims with at least one card go to the AiProvider with a prompt that embeds every card through
 * formatCards. Any other kind, and an empty card list, gets a fixed fallback object without a
 * provider call. Both prompts ask for JSON with topicIds and citations. The fallbacks mirror those
 * shapes with empty arrays: "none": true for questions and verdict "insufficient" for claims.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.ask.AskCard
import org.json.JSONArray
import org.json.JSONObject

/**
 * Judges a meeting utterance by building prompts over prefetched AskCards.
 */
object MeetingJudgeService {
  /**
   * Used as an expression, so the when must cover every MeetingUtteranceKind value to compile.
   */
  suspend fun judge(
    utterance: String,
    kind: MeetingUtteranceKind,
    cards: List<AskCard>,
    provider: AiProvider,
  ): JSONObject = when (kind) {
    MeetingUtteranceKind.question -> {
      // With no cards there is nothing to cite, so the question path returns the fallback and
      // never reaches the provider.
      if (cards.isEmpty()) notInTheLoop()
      else {
        val r = provider.generateJSON(
          system = "You answer using ONLY the topic cards provided. Return valid JSON only.",
          user = buildAnswerPrompt(utterance, cards),
          schemaHint = null,
          maxOutputTokens = 2048,
        )
        // The provider's parsed object is returned as is; no keys or verdict values are checked
        // here.
        r.obj
      }
    }
    MeetingUtteranceKind.claim -> {
      // The claim fallback uses verdict and rationale keys so callers read it the same way as a
      // fact-check reply.
      if (cards.isEmpty()) insufficientNotInLoop()
      else {
        val r = provider.generateJSON(
          system = "You fact-check using ONLY the topic cards provided. Return valid JSON only.",
          user = buildFactCheckPrompt(utterance, cards),
          schemaHint = null,
          maxOutputTokens = 2048,
        )
        r.obj
      }
    }
    MeetingUtteranceKind.other -> notInTheLoop()
  }

  /**
   * The same text serves as "answer" in the question fallback and as "rationale" in the claim
   * fallback.
   */
  private const val NOT_IN_THE_LOOP =
    "Not in anything you've ingested — you may not have been in the loop."

  private fun notInTheLoop() = JSONObject()
    .put("none", true)
    .put("answer", NOT_IN_THE_LOOP)
    .put("topicIds", JSONArray())
    .put("citations", JSONArray())

  private fun insufficientNotInLoop() = JSONObject()
    .put("verdict", "insufficient")
    .put("rationale", NOT_IN_THE_LOOP)
    .put("topicIds", JSONArray())
    .put("citations", JSONArray())

  /**
   * The utterance is interpolated raw. The braces in the JSON example are literal because no "$"
   * precedes them.
   */
  fun buildAnswerPrompt(question: String, cards: List<AskCard>): String = """
        You answer using ONLY the topic cards. They are work already ingested by ThreadPool. Do not invent facts. If none of the cards answer the question, set none=true.

        Question: $question

        Cards:
        ${formatCards(cards)}

        Return JSON:
        {"none":false,"answer":"1-3 sentences","topicIds":["uuid"],"citations":[{"topicId":"uuid","who":"","when":"","quote":"copied from a statement or summary","url":""}]}
        none=true when unrelated. Quotes must be copied, not invented.
    """.trimIndent()

  fun buildFactCheckPrompt(claim: String, cards: List<AskCard>): String = """
        You fact-check a meeting claim using ONLY the topic cards. Verdict must be one of: confirmed, refuted, insufficient.

        Claim: $claim

        Cards:
        ${formatCards(cards)}

        Return JSON:
        {"verdict":"confirmed"|"refuted"|"insufficient","rationale":"one sentence","topicIds":["uuid"],"citations":[{"topicId":"uuid","who":"","when":"","quote":"supporting or contradicting evidence","url":""}]}
        Use insufficient when the ingested corpus neither proves nor disproves the claim. Do not guess. Quotes must be copied from cards.
    """.trimIndent()

  /**
   * Numbers cards from 1, so index 0 renders as "[1] id=…". A statement with a blank whenText and
   * a null kind renders as "- who | ? | quote | what". Cards are separated by a blank line.
   */
  private fun formatCards(cards: List<AskCard>): String = cards.mapIndexed { i, c ->
    val stmts = if (c.statements.isEmpty()) "(none)" else c.statements.joinToString("\n") { s ->
      "- ${s.who} | ${s.whenText.ifBlank { "?" }} | ${s.kind ?: "quote"} | ${s.what}"
    }
    """
            [${i + 1}] id=${c.id}
            title: ${c.title}
            keys: ${c.entityKeys.joinToString(", ").ifBlank { "(none)" }}
            people: ${c.people.joinToString(", ").ifBlank { "(none)" }}
            summary: ${c.summary.ifBlank { "(none)" }}
            statements:
            $stmts
        """.trimIndent()
  }.joinToString("\n\n")
}
