/*
 * Turns raw JSON replies into answer and fact-check results limited to the given AskCards, then
 * into MeetingCards for display. Each sanitizer keeps only topic ids and citations whose topicId
 * matches a card id. It caps topic ids at three and citations at six, and fills blank text with
 * fixed fallback copy. cardFromUtterance picks the path by utterance kind, and the card builders
 * flatten text to fixed lengths with oneLine.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ask.AskCard
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object MeetingJudge {
    const val INSUFFICIENT_COPY: String =
        "Not in anything you've ingested — you may not have been in the loop."

    fun sanitizeAnswer(raw: JSONObject?, cards: List<AskCard>): MeetingAnswerResult {
        val allowed = cards.map { it.id }.toSet()
        val citations = sanitizeCitations(raw?.optJSONArray("citations"), allowed)
        // Uses the reply's topicIds array if present, else the cited topic ids. It then drops ids
        // not among the cards and duplicates, and keeps the first three.
        val topicIds = (raw?.optJSONArray("topicIds")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: citations.map { it.topicId })
            .filter { it in allowed }
            .distinct()
            .take(3)
        // A null reply, a true none flag or an empty card list all mark the answer as none.
        val none = raw == null ||
            raw.optBoolean("none", false) ||
            cards.isEmpty()
        // A blank answer falls back to INSUFFICIENT_COPY when none, otherwise to a generic
        // message. A non-blank answer is kept as is.
        val answer = raw?.optString("answer")?.trim().orEmpty().ifEmpty {
            if (none) INSUFFICIENT_COPY else "I found related topics but could not form a grounded answer."
        }
        // When none, topic ids and citations are cleared. Otherwise an empty id list falls back to
        // the first card's id, e.g. cards [a, b] with no valid ids give [a].
        return MeetingAnswerResult(
            none = none,
            answer = answer,
            topicIds = if (none) emptyList() else topicIds.ifEmpty { cards.take(1).map { it.id } },
            citations = if (none) emptyList() else citations,
        )
    }

    fun sanitizeFactCheck(raw: JSONObject?, cards: List<AskCard>): MeetingFactCheckResult {
        val allowed = cards.map { it.id }.toSet()
        val citations = sanitizeCitations(raw?.optJSONArray("citations"), allowed)
        val topicIds = (raw?.optJSONArray("topicIds")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: citations.map { it.topicId })
            .filter { it in allowed }
            .distinct()
            .take(3)
        // Matching ignores case. Anything else, including a missing field or a null reply, becomes
        // INSUFFICIENT.
        val verdict = when (raw?.optString("verdict")?.lowercase(Locale.ROOT)) {
            "confirmed" -> MeetingFactCheckVerdict.CONFIRMED
            "refuted" -> MeetingFactCheckVerdict.REFUTED
            else -> MeetingFactCheckVerdict.INSUFFICIENT
        }
        // A blank rationale gets fallback copy chosen by the verdict.
        val rationale = raw?.optString("rationale")?.trim().orEmpty().ifEmpty {
            if (verdict == MeetingFactCheckVerdict.INSUFFICIENT) {
                INSUFFICIENT_COPY
            } else {
                "Evidence in ingested topics supports this verdict."
            }
        }
        // Only a definite verdict borrows the first card's id when no ids survive; INSUFFICIENT
        // keeps the empty list. Unlike answers, citations are kept whatever the verdict.
        val resolvedIds = topicIds.ifEmpty {
            if (verdict != MeetingFactCheckVerdict.INSUFFICIENT) cards.take(1).map { it.id } else topicIds
        }
        return MeetingFactCheckResult(
            verdict = verdict,
            rationale = rationale,
            topicIds = resolvedIds,
            citations = citations,
        )
    }

    /**
     * Keeps citation objects in input order. Entries that are not objects, that have a topicId
     * outside the allowed set or that have a blank quote are skipped.
     */
    private fun sanitizeCitations(
        raw: JSONArray?,
        allowed: Set<String>,
    ): List<MeetingCitation> {
        if (raw == null) return emptyList()
        val out = mutableListOf<MeetingCitation>()
        for (i in 0 until raw.length()) {
            val row = raw.optJSONObject(i) ?: continue
            val topicId = row.optString("topicId")
            if (topicId !in allowed) continue
            val quote = row.optString("quote").trim()
            if (quote.isEmpty()) continue
            // A missing who becomes unknown, a missing when becomes empty and a blank url becomes
            // null. Quotes are flattened and cut to 280 chars.
            out.add(
                MeetingCitation(
                    topicId = topicId,
                    who = row.optString("who", "unknown"),
                    whenText = row.optString("when", ""),
                    quote = quote.oneLine(280),
                    url = row.optString("url").takeIf { it.isNotBlank() },
                ),
            )
            // Stops after the sixth kept citation, e.g. ten valid rows yield six.
            if (out.size >= 6) break
        }
        return out
    }

    /**
     * Each label reads who, then " · when" if when is not blank, then a colon and the quote,
     * flattened to 120 chars.
     */
    fun citationLabels(citations: List<MeetingCitation>): List<MeetingCard.Citation> {
        return citations.map { c ->
            MeetingCard.Citation(
                c.topicId,
                (c.who + (if (c.whenText.isBlank()) "" else " · ${c.whenText}") + ": " + c.quote).oneLine(120),
            )
        }
    }

    /**
     * The title is the question cut to 80 chars. A none result shows INSUFFICIENT_COPY instead of
     * its answer.
     */
    fun cardFromAnswer(
        question: String,
        result: MeetingAnswerResult,
    ): MeetingCard {
        return MeetingCard(
            kind = MeetingCardKind.ANSWER,
            title = question.oneLine(80),
            body = if (result.none) INSUFFICIENT_COPY else result.answer,
            citations = citationLabels(result.citations),
        )
    }

    fun cardFromFactCheck(
        claim: String,
        result: MeetingFactCheckResult,
    ): MeetingCard {
        val verdictLabel = when (result.verdict) {
            MeetingFactCheckVerdict.CONFIRMED -> "Confirmed"
            MeetingFactCheckVerdict.REFUTED -> "Refuted"
            MeetingFactCheckVerdict.INSUFFICIENT -> "Can't verify"
        }
        // The body prefixes the rationale with the verdict label, e.g. "Refuted: ...".
        return MeetingCard(
            kind = MeetingCardKind.FACT_CHECK,
            title = claim.oneLine(80),
            body = "$verdictLabel: " + result.rationale,
            citations = citationLabels(result.citations),
        )
    }

    /**
     * Questions and claims go through their sanitizers. Any other utterance yields an answer card
     * with the insufficient copy, and raw and cards are ignored.
     */
    fun cardFromUtterance(
        utterance: String,
        kind: MeetingUtteranceKind,
        raw: JSONObject?,
        cards: List<AskCard>,
    ): MeetingCard {
        return when (kind) {
            MeetingUtteranceKind.question -> cardFromAnswer(utterance, sanitizeAnswer(raw, cards))
            MeetingUtteranceKind.claim -> cardFromFactCheck(utterance, sanitizeFactCheck(raw, cards))
            MeetingUtteranceKind.other -> cardFromAnswer(
                utterance,
                MeetingAnswerResult(
                    none = true,
                    answer = INSUFFICIENT_COPY,
                    topicIds = emptyList(),
                    citations = emptyList(),
                ),
            )
        }
    }

    // Collapses whitespace and truncates to n chars at the last word boundary, adding an ellipsis.
    private fun String.oneLine(n: Int): String {
        // Runs of whitespace, newlines included, become single spaces.
        val flat = trim().replace(Regex("\\s+"), " ")
        if (flat.length <= n) return flat
        // Finds the last space within the first n chars, e.g. "alpha beta gamma" with n 12 finds
        // index 10 and gives "alpha beta…".
        val cut = flat.take(n).lastIndexOf(' ')
        val hard = flat.take(n)
        // If no space follows index 0, the hard cut at n chars is used. The ellipsis makes the
        // result up to n+1 chars long.
        val base = if (cut > 0) flat.take(cut) else hard
        return base + "…"
    }
}
