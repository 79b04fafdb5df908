/*
 * Binds a Google credential so each call runs pullGmailThread with the given placeId and oldest.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.google.GoogleAPIClient

internal class GoogleIngestServiceGmailPullClosure(
    private val cred: GoogleAPIClient.Credential,
) : suspend (String, String) -> GithubPullPage {
    /**
     * The returned GithubPullPage comes back unchanged.
     */
    override suspend fun invoke(placeId: String, oldest: String): GithubPullPage =
        GoogleAPIClient.pullGmailThread(cred, placeId, oldest)
}
