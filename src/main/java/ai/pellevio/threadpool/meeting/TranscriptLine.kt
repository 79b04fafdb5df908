package ai.pellevio.threadpool.meeting

/** One transcript line with its speaker key and timestamp. */
data class TranscriptLine(
    val speakerKey: String,
    val text: String,
    val whenIso: String,
)
