package ai.pellevio.threadpool.push

import ai.pellevio.threadpool.AppViewModel
import ai.pellevio.threadpool.sync.BackgroundSyncScheduler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives silent pushes: while an AppViewModel is alive they go to it,
 * otherwise the push only wakes the background sync.
 */
class ThreadPoolMessagingService : FirebaseMessagingService() {

    /**
     * The token reaches the view model only while one is registered.
     */
    override fun onNewToken(token: String) {
        appViewModel?.setFcmToken(token)
    }

    /**
     * The payload "kind" is null when the push has no such key, and it is passed on unchanged
     * either way.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val kind = message.data["kind"]
        // The companion var is copied to a local once, so a reset to null between the check and
        // the call cannot take effect.
        val vm = appViewModel
        if (vm != null) {
            vm.handleSilentPush(kind)
        } else {
            // Even while the app is not running, hand the wake to the sync scheduler.
            BackgroundSyncScheduler.enqueuePushWake(applicationContext, kind)
        }
    }

    companion object {
        /** The AppViewModel registered while the process runs. */
        var appViewModel: AppViewModel? = null
    }
}
