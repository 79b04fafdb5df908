/*
 * Reports whether the microphone and calendar-read runtime permissions are already granted. It
 * only checks them and never asks the user.
 */
package ai.pellevio.threadpool.meeting

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** Runtime permission checks for meeting capture (microphone) and calendar prefill. */
object MeetingAndroidPermissions {
    fun hasMicPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun hasCalendarPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
}
