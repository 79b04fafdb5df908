/*
 * Reduces a permission snapshot to a readiness flag, the kinds still missing, or one combined
 * message. blockedMessage builds on missingKinds and settingsHint. Any status other than granted,
 * including notDetermined and restricted, counts as missing throughout.
 */
package ai.pellevio.threadpool.meeting

/** Checks capture permission snapshots and builds hints for missing permissions. */
public object MeetingCapturePermissions {

    public fun isReady(snapshot: MeetingCapturePermissionSnapshot): Boolean =
        snapshot.microphone == MeetingCapturePermissionStatus.granted &&
            snapshot.screenRecording == MeetingCapturePermissionStatus.granted

    /**
     * The list order is fixed: microphone first, then screenRecording.
     */
    public fun missingKinds(snapshot: MeetingCapturePermissionSnapshot): List<MeetingCapturePermissionKind> {
        val missing = mutableListOf<MeetingCapturePermissionKind>()
        if (snapshot.microphone != MeetingCapturePermissionStatus.granted) {
            missing += MeetingCapturePermissionKind.microphone
        }
        if (snapshot.screenRecording != MeetingCapturePermissionStatus.granted) {
            missing += MeetingCapturePermissionKind.screenRecording
        }
        return missing
    }

    public fun settingsHint(kind: MeetingCapturePermissionKind): String = when (kind) {
        MeetingCapturePermissionKind.microphone ->
            "Enable Microphone in System Settings → Privacy & Security → Microphone."
        MeetingCapturePermissionKind.screenRecording ->
            "Enable Screen Recording in System Settings → Privacy & Security → Screen Recording."
    }

    /**
     * If nothing is missing, the result is null. For example, microphone denied and
     * screenRecording notDetermined yields both hints joined by one space, microphone first.
     */
    public fun blockedMessage(snapshot: MeetingCapturePermissionSnapshot): String? {
        val missing = missingKinds(snapshot)
        if (missing.isEmpty()) {
            return null
        }
        return missing.joinToString(" ") { settingsHint(it) }
    }
}
