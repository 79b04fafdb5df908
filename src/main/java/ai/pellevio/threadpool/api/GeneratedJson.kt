package ai.pellevio.threadpool.api

import org.json.JSONObject

/** A generated answer, read out as JSON. */
data class GeneratedJson(
    val obj: JSONObject,
    val raw: String,
    val model: String,
    val finishReason: String
)
