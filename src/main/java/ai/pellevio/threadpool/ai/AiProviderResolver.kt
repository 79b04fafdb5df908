package ai.pellevio.threadpool.ai

import ai.pellevio.threadpool.api.VertexSession
import android.content.Context

/** Creates the provider for a kind; the company kind generates through the server-minted Vertex session. */
object AiProviderResolver {
    fun resolve(context: Context, kind: AiProviderKind, vertex: VertexSession): AiProvider = when (kind) {
        AiProviderKind.COMPANY -> CompanyVertexAiProvider(vertex)
    }

    fun resolve(kind: AiProviderKind, apiKey: String, vertex: VertexSession): AiProvider = when (kind) {
        AiProviderKind.COMPANY -> CompanyVertexAiProvider(vertex)
    }
}
