/*
 * Renames a space on the server and applies the returned space list to the view model, reporting
 * failures through status.
 */
package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI

import kotlinx.coroutines.CoroutineScope

internal class AppViewModelRenameSpaceClosure(
    private val name: String,
    private val model: AppViewModel,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val trimmed = name.trim()
        // Blank or whitespace-only names are ignored, with no request and no status message.
        if (trimmed.isEmpty()) return
        runCatching {
            val session = model.validSession()
            val response = ThreadPoolAPI.spaceAction(model.auth, session, "rename", id, trimmed)
            model.applySpaces(response.spaces)
        }.onFailure { model._status.value = it.message }
    }
}
