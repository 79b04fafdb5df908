package ai.pellevio.threadpool.ai

/** Which model provider generates; stored by name in AppSettings. */
enum class AiProviderKind(val label: String) {
    COMPANY("Company Vertex AI");

    companion object {
        fun fromRaw(raw: String): AiProviderKind = entries.firstOrNull { it.name == raw } ?: COMPANY
    }
}
