package ai.pellevio.threadpool.ingest

import ai.pellevio.threadpool.api.PreparedThread
import ai.pellevio.threadpool.api.PreparedTopic
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.ThreadPoolAPIIngest
import ai.pellevio.threadpool.api.VertexSession
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.index.TopicIndexWriter
import ai.pellevio.threadpool.settings.AppSettings

import android.content.Context

import java.time.Instant

object GoogleIngestService {

    // Reuses the current Vertex session until it expires; a freshly minted one is treated as
    // expiring 90 seconds early, but is kept for at least a minute.
    private suspend fun mintVertex(
        current: VertexSession?,
        expires: Instant,
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<VertexSession, Instant> {
        if (current != null && Instant.now().isBefore(expires)) return current to expires
        val v = ThreadPoolAPI.vertexSession(auth, session)
        return v to Instant.now().plusSeconds((v.expiresIn - 90).coerceAtLeast(60).toLong())
    }

    private suspend fun commitTopicsWithLocalAttach(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        prepared: List<PreparedThread>,
        preparedTopics: List<PreparedTopic>,
        spaceId: String,
        spacePublicKey: ByteArray,
        db: TopicIndexDatabase,
    ): TopicCommitResult {
        TopicAttachResolver.resolve(context, preparedTopics, spaceId, AppSettings.load(context).clusteringThreshold)
        val commit = ThreadPoolAPIIngest.topicCommit(
            auth = auth,
            session = session,
            preparedThreads = prepared,
            preparedTopics = preparedTopics,
            topicMergeCosine = AppSettings.load(context).clusteringThreshold,
            spacePublicKey = spacePublicKey,
        )
        // Rollups come back in the same order as the submitted topics.
        preparedTopics.zip(commit.rollups).forEach { (pt, rollup) ->
            TopicIndexWriter.upsert(
                db = db,
                remoteUuid = rollup.id,
                title = pt.title,
                summary = pt.summary,
                embedding = pt.embedding,
                entityKeys = pt.entityKeys,
                ydocBytes = null,
                spaceId = spaceId,
            )
        }
        return commit
    }
}
