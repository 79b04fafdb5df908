package ai.pellevio.threadpool.meeting

/** Status of a single meeting-capture permission. */
public enum class MeetingCapturePermissionStatus(public val raw: String) {
    /**
     * Only granted counts as ready, and every other status is treated as missing.
     */
    granted("granted"),
    denied("denied"),
    notDetermined("notDetermined"),
    restricted("restricted"),
}
