package ai.pellevio.threadpool.push

import ai.pellevio.threadpool.AppViewModel
import ai.pellevio.threadpool.sync.BackgroundSyncScheduler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * 静かな push を受け取る。AppViewModel が生存中ならそこへ渡し、
 * 未生存ならバックグラウンド同期を起こすだけ。
 */
class ThreadPoolMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        appViewModel?.setFcmToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val kind = message.data["kind"]
        val vm = appViewModel
        if (vm != null) {
            vm.handleSilentPush(kind)
        } else {
            // プロセスが眠っていても、同期スケジューラに委譲する。
            BackgroundSyncScheduler.enqueuePushWake(applicationContext, kind)
        }
    }

    companion object {
        /** プロセス稼働中に登録される AppViewModel。 */
        var appViewModel: AppViewModel? = null
    }
}
