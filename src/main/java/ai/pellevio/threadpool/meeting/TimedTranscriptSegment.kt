package ai.pellevio.threadpool.meeting

/** Timed segment parsed from a whisper.cpp JSON row. */
data class TimedTranscriptSegment(
    val text: String,
    val startSeconds: Float,
    val endSeconds: Float,
)
