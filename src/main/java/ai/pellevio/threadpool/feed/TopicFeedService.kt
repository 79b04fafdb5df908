/*
 * Loads notification topics for each given space in turn and decrypts their title and summary with
 * that space's key material. It returns them as FeedTopic values, grouped in the order the spaces
 * were given. The shared auth client is pointed at each space before its request. Afterwards it is
 * reset to the first space, so later calls see a known space.
 */
package ai.pellevio.threadpool.feed

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.TopicE2EE

import android.content.Context

object TopicFeedService {
    suspend fun load(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceIds: List<String>,
    ): List<FeedTopic> {
        // With an empty spaceIds list nothing is fetched and the result is empty.
        val out = mutableListOf<FeedTopic>()
        val seen = mutableSetOf<String>()
        try {
            for (spaceId in spaceIds) {
                val sdk = SpaceKeyStore.sdk(context, spaceId)
                auth.setSpaceId(spaceId)
                val rows = ThreadPoolAPI.notifications(auth, session)
                for (topic in rows) {
                    // A topic id already seen in an earlier space is kept only the first time.
                    if (!seen.add(topic.id)) continue
                    val (title, summary) = TopicE2EE.decryptFeedFields(
                        topic.title,
                        topic.summary,
                        topic.encryptionVersion,
                        topic.encryptedPayload,
                        sdk,
                    )
                    // Skip topics that could not be decrypted and have nothing to show
                    if (title == TopicE2EE.PLACEHOLDER && summary.isBlank()) continue
                    out.add(
                        FeedTopic(
                            id = topic.id,
                            spaceId = spaceId,
                            title = title.ifBlank { "Untitled" },
                            summary = summary,
                            attention = topic.attention,
                            personName = topic.personName,
                        ),
                    )
                }
            }
        } finally {
            // Restore the auth client to the first space, also when a space fails
            auth.setSpaceId(spaceIds.firstOrNull())
        }
        // Any exception from a space propagates after the finally block, so topics already
        // collected are not returned.
        return out
    }
}
