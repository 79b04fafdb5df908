package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.google.GoogleAPIClient

internal class GoogleIngestServiceGmailPullClosure(
    private val ghCred: GoogleAPIClient.Credential,
) : suspend (String, String) -> GithubPullPage {
    override suspend fun invoke(placeId: String, oldest: String): GithubPullPage =
        GoogleAPIClient.pullGmailThread(ghCred, placeId, oldest)
}
