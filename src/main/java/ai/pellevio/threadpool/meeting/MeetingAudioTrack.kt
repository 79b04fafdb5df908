package ai.pellevio.threadpool.meeting

/** Audio source of a PCM window: the device microphone or the meeting's system audio. */
enum class MeetingAudioTrack {
    microphone,
    systemAudio,
}
