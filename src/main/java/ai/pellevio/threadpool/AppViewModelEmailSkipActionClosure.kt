/*
 * Applies a skip-list change for one email sender in a space, then reloads the topic so it shows
 * the change. Any failure, including the session refresh, stops the run and puts its message into
 * status.
 */
package ai.pellevio.threadpool

import ai.pellevio.threadpool.google.EmailSenderSkipStore

import android.app.Application

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelEmailSkipActionClosure(
    private val action: String,
    private val model: AppViewModel,
    private val spaceId: String,
    private val email: String,
    private val name: String?,
    private val topicId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Only the exact string "skip" takes this branch. Every other action value clears the
            // sender's skip.
            if (action == "skip") {
                EmailSenderSkipStore.putBack(
                    model.getApplication<Application>(),
                    spaceId,
                    email,
                    name,
                    "skipped from details",
                )
            } else {
                EmailSenderSkipStore.removeSkip(model.getApplication<Application>(), spaceId, email)
            }
            val session = model.validSession()
            model.reloadTopicAfterAction(session, spaceId, topicId)
        }.onFailure { model._status.value = it.message }
    }
}
