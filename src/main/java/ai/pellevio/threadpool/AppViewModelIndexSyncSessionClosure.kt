package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.AuthSession

// Yields a valid session when signed in, or null when signed out or the refresh fails.
internal class AppViewModelIndexSyncSessionClosure(
    private val model: AppViewModel,
) : suspend () -> AuthSession? {
    override suspend fun invoke(): AuthSession? {
        // The signed-out check comes first, so no refresh is tried without a session, and any
        // failure of validSession becomes null.
        return if (model._session.value != null) runCatching { model.validSession() }.getOrNull() else null
    }
}
