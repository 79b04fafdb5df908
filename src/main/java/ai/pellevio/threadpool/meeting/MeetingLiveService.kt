/*
 * Runs one live utterance through the meeting pipeline and, only when that first pass yields a
 * trigger, asks the AI judge before building the card. With no trigger it returns the pipeline's
 * first value with null fields and the HUD session unchanged.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ai.AiProvider
import ai.pellevio.threadpool.ask.AskCard
import org.json.JSONObject

object MeetingLiveService {
    suspend fun processWithJudge(
        text: String,
        hits: List<MeetingIndexHit>,
        hudSession: MeetingHudSessionState,
        provider: AiProvider,
        nowMs: Long = System.currentTimeMillis()
    ): MeetingLiveCardResult {
        val base = MeetingLivePipeline.processUtterance(text, hits, hudSession.lastFiredAtMs, hudSession.firedTexts.toSet(), nowMs)
        val trigger = base.second ?: return MeetingLiveCardResult(base.first, null, null, hudSession)
        val judgeCards: List<AskCard> = MeetingLivePipeline.judgeCardsFromTrigger(trigger, hits)
        val judgeResult: JSONObject = MeetingJudgeService.judge(trigger.text, trigger.kind, judgeCards, provider)
        // The card step gets the original text and hits plus the judge's JSON, not the trigger
        // itself.
        return MeetingLivePipeline.processUtteranceToCard(text, hits, hudSession, judgeResult, nowMs)
    }
}
