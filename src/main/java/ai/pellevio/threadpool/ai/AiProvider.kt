package ai.pellevio.threadpool.ai

/** A model that answers a prompt with one JSON object. */
interface AiProvider {
    val kind: AiProviderKind

    suspend fun generateJSON(system: String, user: String, schemaHint: String?, maxOutputTokens: Int): AiGenerateResult
}
