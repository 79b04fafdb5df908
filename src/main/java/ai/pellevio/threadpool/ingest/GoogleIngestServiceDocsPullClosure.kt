/*
 * Binds a Google credential to GoogleAPIClient.pullDoc, yielding a suspending function of place id
 * and oldest marker.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.google.GoogleAPIClient

internal class GoogleIngestServiceDocsPullClosure(
    private val cred: GoogleAPIClient.Credential,
) : suspend (String, String) -> GithubPullPage? {
    /**
     * Shares the Chat pull closure's function type, so the two are interchangeable.
     */
    override suspend fun invoke(placeId: String, oldest: String): GithubPullPage? = GoogleAPIClient.pullDoc(cred, placeId, oldest)
}
