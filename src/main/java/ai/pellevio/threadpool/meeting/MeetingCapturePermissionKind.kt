/*
 * Names the two capture permissions, each raw string matching its constant name.
 */
package ai.pellevio.threadpool.meeting

public enum class MeetingCapturePermissionKind(public val raw: String) {
    microphone("microphone"),
    screenRecording("screenRecording"),
}
