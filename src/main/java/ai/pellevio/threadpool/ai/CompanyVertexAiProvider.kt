/*
 * Adapts the Vertex client to AiProvider by flattening the system text, schema hint and user text
 * into one prompt. It then passes back the client's parsed object, raw text, model and finish
 * reason.
 */
package ai.pellevio.threadpool.ai

import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// MARK: - Company proxy provider

/** Company path — folds prompts into one string for the Vertex client. */
class CompanyVertexAiProvider(private val session: VertexSession) : AiProvider {
    override val kind: AiProviderKind = AiProviderKind.COMPANY

    override suspend fun generateJSON(
        system: String,
        user: String,
        schemaHint: String?,
        maxOutputTokens: Int,
    ): AiGenerateResult {
        // Blank parts are dropped, and the rest are joined with blank lines in this fixed order.
        val prompt = listOfNotNull(
            system.trim().takeIf { it.isNotEmpty() },
            schemaHint?.trim()?.takeIf { it.isNotEmpty() },
            user.trim().takeIf { it.isNotEmpty() },
        ).joinToString("\n\n")
        // The blocking client call runs on the IO dispatcher.
        val g = withContext(Dispatchers.IO) { VertexClient.generateJSONPublic(prompt, session, maxOutputTokens) }
        return AiGenerateResult(g.obj, g.raw, g.model, g.finishReason)
    }
}
