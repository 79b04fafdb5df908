package ai.pellevio.threadpool.ai

import org.json.JSONObject

/** What a provider generated: the parsed object, the raw text, the model that answered and why it stopped. */
data class AiGenerateResult(
    val obj: JSONObject,
    val raw: String,
    val model: String,
    val finishReason: String
)
