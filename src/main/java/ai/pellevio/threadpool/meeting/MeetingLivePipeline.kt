package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ask.AskCard
import org.json.JSONObject
import java.util.Locale

/**
 * Pure wiring: classify utterance → [MeetingHudThrottle] → top-K hits via [MeetingRetrieve]
 * → single judge path ([MeetingJudge.cardFromUtterance]).
 * No Vertex calls here; the judge JSONObject is passed in.
 */
object MeetingLivePipeline {

    /**
     * Records a fire by stamping the time and adding the normalized text to the fired set. Blank
     * text leaves the state unchanged.
     */
    fun applyHudFire(state: MeetingHudSessionState, text: String, nowMs: Long): MeetingHudSessionState {
        // Locale.ROOT keeps the key the same on every device locale, so " Budget? " and "budget?"
        // share one key.
        val key = text.trim().lowercase(Locale.ROOT)
        if (key.isEmpty()) return state
        return state.copy(lastFiredAtMs = nowMs, firedTexts = state.firedTexts + key)
    }

    /**
     * Classify + throttle + retrieve candidate ids from index hits.
     * Does not call the judge.
     */
    fun processUtterance(
        text: String,
        hits: List<MeetingIndexHit>,
        lastFiredAtMs: Long?,
        firedTexts: Set<String>,
        nowMs: Long = System.currentTimeMillis(),
    ): Pair<MeetingUtteranceKind, MeetingLiveTrigger?> {
        val kind = MeetingUtterance.classify(text)
        if (!MeetingHudThrottle.shouldFire(kind, text, lastFiredAtMs, firedTexts, nowMs)) {
            return kind to null
        }
        val (ids, cosines) = MeetingRetrieve.candidates(text, hits)
        if (ids.isEmpty()) return kind to null
        return kind to MeetingLiveTrigger(
            text = text.trim(),
            kind = kind,
            topicIds = ids,
            cosines = cosines,
        )
    }

    /** Turn MeetingRetrieve ids into [AskCard] list for the judge prompt. */
    fun judgeCardsFromTrigger(trigger: MeetingLiveTrigger, hits: List<MeetingIndexHit>): List<AskCard> {
        val byId = hits.associateBy { it.topicId }
        // Order follows trigger.topicIds, and ids with no matching hit are dropped. If hits repeat
        // a topicId, the last one is kept.
        return trigger.topicIds.mapNotNull { id ->
            val h = byId[id] ?: return@mapNotNull null
            // The retrieval cosine wins; the hit's own cosine is only a fallback.
            val c = trigger.cosines[id] ?: h.cosine
            AskCard(
                id = h.topicId,
                title = h.title,
                summary = h.summary,
                cosine = c,
                entityKeys = h.entityKeys,
            )
        }
    }

    /**
     * Full pure path: throttle → retrieve → judge JSON → card.
     * [judgeRaw] is the judge's raw JSON response.
     */
    fun processUtteranceToCard(
        text: String,
        hits: List<MeetingIndexHit>,
        hudSession: MeetingHudSessionState,
        judgeRaw: JSONObject,
        nowMs: Long = System.currentTimeMillis(),
    ): MeetingLiveCardResult {
        val (kind, trigger) = processUtterance(
            text = text,
            hits = hits,
            lastFiredAtMs = hudSession.lastFiredAtMs,
            firedTexts = hudSession.firedTexts.toSet(),
            nowMs = nowMs,
        )
        if (trigger == null) {
            return MeetingLiveCardResult(kind, null, null, hudSession)
        }
        // Other kinds return the trigger but no card, and the session is not marked as fired.
        if (kind != MeetingUtteranceKind.question && kind != MeetingUtteranceKind.claim) {
            return MeetingLiveCardResult(kind, trigger, null, hudSession)
        }
        val judgeCards = judgeCardsFromTrigger(trigger, hits)
        val card = MeetingJudge.cardFromUtterance(trigger.text, kind, judgeRaw, judgeCards)
        // The fire is recorded even when the judge yields no card.
        val nextSession = applyHudFire(hudSession, text, nowMs)
        return MeetingLiveCardResult(kind, trigger, card, nextSession)
    }
}
