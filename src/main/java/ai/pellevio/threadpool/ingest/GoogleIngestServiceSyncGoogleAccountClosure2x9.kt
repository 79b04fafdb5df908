package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.google.GoogleAPIClient

internal class GoogleIngestServiceSyncGoogleAccountClosure2x9(
    private val ghCred: GoogleAPIClient.Credential,
) : suspend () -> List<Pair<String, String>> {
    override suspend fun invoke(): List<Pair<String, String>> =
        GoogleAPIClient.listChatSpaces(ghCred)
}
