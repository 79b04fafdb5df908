/*
 * Adapts GoogleAPIClient.pullChatSpace into a suspending function of place id and oldest marker,
 * with the credential bound once.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.google.GoogleAPIClient

/** One Chat pull round. */
internal class GoogleIngestServiceChatPullClosure(
    private val cred: GoogleAPIClient.Credential,
) : suspend (String, String) -> GithubPullPage? {
    /**
     * Returns whatever pullChatSpace returns, null included, with nothing caught or retried here.
     */
    override suspend fun invoke(placeId: String, oldest: String): GithubPullPage? = GoogleAPIClient.pullChatSpace(cred, placeId, oldest)
}
