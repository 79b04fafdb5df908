package ai.pellevio.threadpool.meeting

/** Snapshot of the microphone and screen-recording permission statuses. */
public data class MeetingCapturePermissionSnapshot(
    val microphone: MeetingCapturePermissionStatus,
    val screenRecording: MeetingCapturePermissionStatus,
)
