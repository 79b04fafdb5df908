/*
 * Binds a Google credential so that listing Chat spaces becomes a parameterless suspend call,
 * which returns the pairs from listChatSpaces unchanged.
 */
package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.google.GoogleAPIClient

internal class GoogleIngestServiceChatListPlacesClosure(
    private val cred: GoogleAPIClient.Credential,
) : suspend () -> List<Pair<String, String>> {
    override suspend fun invoke(): List<Pair<String, String>> =
        GoogleAPIClient.listChatSpaces(cred)
}
