package ai.pellevio.threadpool.meeting

/** Timed transcript segment with its speaker key. */
data class DiarizedSegment(
    val speakerKey: String,
    val text: String,
    val startSeconds: Float,
    val endSeconds: Float,
)
