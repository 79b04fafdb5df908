/*
 * Splits timed transcript segments into numbered speaker keys using silences between them.
 * assignSpeakerKeys trims and drops empty segments, sorts by start time, and asks shouldCollapse
 * whether any pause is long enough to split on. If none is, it returns one speaker_1 segment with
 * all texts joined. Otherwise it walks the segments in order and advances to the next key at each
 * long gap, capped at maxSpeakers. Earlier keys are never reused, so a key marks a stretch between
 * pauses, not a recognized voice.
 */
package ai.pellevio.threadpool.meeting

/** Best-effort speaker keys from timed transcript segments. */
object MeetingSpeakerDiarization {
    const val DEFAULT_GAP_THRESHOLD_SECONDS = 1.2f
    const val COLLAPSE_GAP_THRESHOLD_SECONDS = 0.8f
    const val MAX_SPEAKERS = 8

    /**
     * Indexes below 1 clamp, so 0 gives "speaker_1".
     */
    fun speakerKey(index: Int): String = "speaker_${maxOf(1, index)}"

    /** Collapse to a single logical voice when there are no pauses worth splitting on. */
    fun shouldCollapse(
        segments: List<TimedTranscriptSegment>,
        gapThresholdSeconds: Float = COLLAPSE_GAP_THRESHOLD_SECONDS,
    ): Boolean {
        // Zero or one segment has no gap to split on.
        if (segments.size <= 1) {
            return true
        }
        val ordered = segments.sortedBy { it.startSeconds }
        for (index in 1 until ordered.size) {
            // Measured from the previous segment's end to this one's start, so overlapping
            // segments give negative gaps and never split.
            val gap = ordered[index].startSeconds - ordered[index - 1].endSeconds
            if (gap >= gapThresholdSeconds) {
                return false
            }
        }
        return true
    }

    fun assignSpeakerKeys(
        segments: List<TimedTranscriptSegment>,
        gapThresholdSeconds: Float = DEFAULT_GAP_THRESHOLD_SECONDS,
        maxSpeakers: Int = MAX_SPEAKERS,
    ): List<DiarizedSegment> {
        val trimmed =
            segments
                .map { it.copy(text = it.text.trim()) }
                .filter { it.text.isNotEmpty() }
                .sortedBy { it.startSeconds }
        if (trimmed.isEmpty()) {
            return emptyList()
        }
        // The smaller threshold decides collapsing: with 1.2 and 0.8, a single 1.0 s pause blocks
        // the collapse but starts no new key below, so each segment is returned separately, all as
        // speaker_1.
        if (shouldCollapse(trimmed, minOf(gapThresholdSeconds, COLLAPSE_GAP_THRESHOLD_SECONDS))) {
            return listOf(
                DiarizedSegment(
                    speakerKey = speakerKey(1),
                    text = trimmed.joinToString(separator = " ") { it.text },
                    startSeconds = trimmed.first().startSeconds,
                    endSeconds = trimmed.last().endSeconds,
                ),
            )
        }
        val out = mutableListOf<DiarizedSegment>()
        var clusterIndex = 1
        trimmed.forEachIndexed { index, segment ->
            if (index > 0) {
                val gap = segment.startSeconds - trimmed[index - 1].endSeconds
                if (gap >= gapThresholdSeconds) {
                    // With maxSpeakers 8 and ten long gaps, keys run 1 to 8 and every later
                    // segment stays speaker_8.
                    clusterIndex = minOf(clusterIndex + 1, maxSpeakers)
                }
            }
            out.add(
                DiarizedSegment(
                    speakerKey = speakerKey(clusterIndex),
                    text = segment.text,
                    startSeconds = segment.startSeconds,
                    endSeconds = segment.endSeconds,
                ),
            )
        }
        return out
    }
}
