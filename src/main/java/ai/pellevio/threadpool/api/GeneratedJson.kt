package ai.pellevio.threadpool.api

import org.json.JSONObject

/** 生成してJSONとして取り出した結果 */
data class GeneratedJson(
    val obj: JSONObject,
    val raw: String,
    val model: String,
    val finishReason: String
)
