package ai.pellevio.threadpool.meeting

/** One utterance: classification, optional card, updated HUD session state. */
data class MeetingLiveCardResult(
    val kind: MeetingUtteranceKind,
    val trigger: MeetingLiveTrigger?,
    val card: MeetingCard?,
    val hudSession: MeetingHudSessionState,
)
