package ai.pellevio.threadpool.meeting

object MeetingAudioWindow {
    /** Speaker key for a line that is not diarized: the microphone is the local user ("me"). */
    fun speakerKey(track: MeetingAudioTrack): String =
        if (track == MeetingAudioTrack.microphone) "me" else MeetingSpeakerDiarization.speakerKey(1)
}
