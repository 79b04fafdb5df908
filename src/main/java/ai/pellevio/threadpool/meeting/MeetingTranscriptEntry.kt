package ai.pellevio.threadpool.meeting

/** Transcript line in meeting live capture. */
data class MeetingTranscriptEntry(
    val speakerKey: String = "me",
    val text: String,
    val kind: MeetingUtteranceKind,
    val at: String? = null,
)
