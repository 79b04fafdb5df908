/*
 * Turns one transcription window's output into transcript lines. System audio is always diarized,
 * and microphone audio only when diarizeMicrophone is set. Diarized segments each get a speaker
 * key from MeetingSpeakerDiarization. Otherwise the trimmed fallback text becomes a single line,
 * or no line when it is blank.
 */
package ai.pellevio.threadpool.meeting

object MeetingWhisperEmit {
    fun lines(
        segments: List<TimedTranscriptSegment>,
        fallbackText: String,
        track: MeetingAudioTrack,
        diarizeMicrophone: Boolean,
        whenIso: String,
    ): List<TranscriptLine> {
        val diarize =
            track == MeetingAudioTrack.systemAudio ||
                (track == MeetingAudioTrack.microphone && diarizeMicrophone)
        if (diarize && segments.isNotEmpty()) {
            return MeetingSpeakerDiarization.assignSpeakerKeys(segments).map { row ->
                TranscriptLine(speakerKey = row.speakerKey, text = row.text, whenIso = whenIso)
            }
        }
        val text = fallbackText.trim()
        if (text.isEmpty()) return emptyList()
        // Diarization with no segments lands here, so the fallback text goes to diarized speaker 1
        // rather than the track's own key.
        val speaker =
            if (diarize) {
                MeetingSpeakerDiarization.speakerKey(1)
            } else {
                MeetingAudioWindow.speakerKey(track)
            }
        return listOf(TranscriptLine(speakerKey = speaker, text = text, whenIso = whenIso))
    }
}
