package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object VertexClient {
    private var generateRoute: Pair<String, Boolean>? = null

    /// Call Vertex's generateContent, force JSON output, and parse it.
    private fun generateJSON(prompt: String, session: VertexSession, maxTokens: Int, timeoutMs: Int = 60_000): GeneratedJson {

        // If Vertex hit the token limit or returned an empty object, retry once with a larger
        // budget and a longer timeout; the retry is kept only if it has content.
        val first = generateJSONOnce(prompt, session, maxTokens = maxTokens, timeoutMs = timeoutMs, thinkingBudget = 0)
        if (first.finishReason == "MAX_TOKENS" || first.obj.length() == 0) {
            val retried = generateJSONOnce(prompt, session, maxTokens = maxOf(maxTokens * 2, 16384), timeoutMs = timeoutMs + 30_000, thinkingBudget = 0)
            if (retried.obj.length() > 0) return retried
        }
        return first
    }

    /// Public bridge into the private generate path.
    fun generateJSONPublic(prompt: String, session: VertexSession, maxTokens: Int): GeneratedJson =
        generateJSON(prompt, session, maxTokens)

    /// generateContent request body for the given token budget; thinkingConfig is included only
    /// when asked for.
    private fun generateJSONOnceBody(prompt: String, maxTokens: Int, thinkingBudget: Int, includeThinking: Boolean): ByteArray {
        val request = JSONObject()
            .put("contents", JSONArray().put(JSONObject()
                .put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            .put("generationConfig", JSONObject().apply {
                put("temperature", 0.2)
                put("maxOutputTokens", maxTokens)
                put("responseMimeType", "application/json")
                if (includeThinking) put("thinkingConfig", JSONObject().put("thinkingBudget", thinkingBudget))
            })
        return request.toString().toByteArray()
    }

    /// One generateContent call over the candidate routes. A 400 that mentions thinking means the
    /// model rejects thinkingConfig, so the request is resent once without it. The first route that
    /// succeeds is cached; a 404 moves on to the next route, any other error is thrown.
    private fun generateJSONOnce(prompt: String, session: VertexSession, maxTokens: Int, timeoutMs: Int, thinkingBudget: Int): GeneratedJson {
        var body = generateJSONOnceBody(prompt, maxTokens, thinkingBudget, includeThinking = true)
        val models = listOf(session.model, "gemini-2.5-flash", "gemini-2.0-flash-001", "gemini-2.5-flash-lite")
        val route = generateRoute
        val candidateModels = if (route == null) models.distinct() else listOf(route.first)
        // Without a cached route, each model is tried regionally first, then on the global endpoint.
        val routes = if (route != null) listOf(route)
            else candidateModels.flatMap { model -> listOf(model to false, model to true) }

        var lastError = "Vertex returned no text"
        for ((model, global) in routes) {
            val endpoint = generateURL(session.project, session.location, model, global)
            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
            }
            connection.outputStream.use { it.write(body) }
            var code = connection.responseCode
            var bytes = (if (code in 200..299) connection.inputStream else connection.errorStream).readBytes()
            if (code == 400 && String(bytes).contains("thinking")) {
                body = generateJSONOnceBody(prompt, maxTokens, thinkingBudget, includeThinking = false)
                val retry = (endpoint.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    doOutput = true
                }
                retry.outputStream.use { it.write(body) }
                code = retry.responseCode
                bytes = (if (code in 200..299) retry.inputStream else retry.errorStream).readBytes()
            }
            if (code !in 200..299) {
                lastError = String(bytes).take(240).ifEmpty { "Vertex $code" }
                if (code == 404) continue
                throw AuthException("Vertex $code $lastError")
            }
            generateRoute = model to global
            return decodeGenerated(bytes, model)
        }
        throw AuthException("Vertex 404 $lastError")
    }

    /// Pulls the answer text out of the first candidate and parses it as JSON.
    private fun decodeGenerated(data: ByteArray, model: String): GeneratedJson {
        val response = JSONObject(String(data))
        val candidates = response.optJSONArray("candidates")
            ?: throw AuthException("Vertex returned no text")
        val candidate = candidates.optJSONObject(0)
            ?: throw AuthException("Vertex returned no text")
        val finishReason = candidate.optString("finishReason", "")
        val parts = candidate.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
        val sb = StringBuilder()
        for (i in 0 until parts.length()) {
            val part = parts.optJSONObject(i) ?: continue
            // Thought parts are skipped; only answer text is kept.
            if (part.optBoolean("thought")) continue
            sb.append(part.optString("text", ""))
        }
        val text = sb.toString()
        if (text.isEmpty()) throw AuthException("Vertex returned no text")
        return GeneratedJson(parseJSONObject(text), text, model, finishReason)
    }

    /// Topic count the model declared under "n" or "count"; falls back to scanning the raw text.
    private fun declaredTopicCount(obj: JSONObject, raw: String): Int {
        if (obj.has("n")) return obj.optInt("n", 0)
        if (obj.has("count")) return obj.optInt("count", 0)
        val match = Regex("\"n\"\\s*:\\s*(\\d+)").find(raw) ?: return 0
        return match.groupValues[1].toIntOrNull() ?: 0
    }

    private fun titlesIncomplete(finish: String, groups: Int, declared: Int): Boolean =
        finish == "MAX_TOKENS" || groups == 0 || (declared > 0 && groups < declared)

    /// Builds title groups from the "topics" rows. Message indexes win over explicit timestamps,
    /// and an existing id is kept only if it is known.
    private fun titleGroups(obj: JSONObject, messages: List<SlackDraftMessage>, knownIds: Set<String>): List<TitleGroup> {
        val rows = obj.optJSONArray("topics") ?: return emptyList()
        val out = mutableListOf<TitleGroup>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val title = row.optString("title", "").trim()
            val fromIndex = jsonIntList(row.optJSONArray("i")).mapNotNull { idx -> messages.getOrNull(idx)?.ts }
            val rawTs = jsonStringList(row.optJSONArray("message_ts")).ifEmpty { jsonStringList(row.optJSONArray("ts")) }
            val ts = fromIndex.ifEmpty { rawTs }
            val rawId = row.optString("existing_id", "").trim()
            val existing = if (rawId in knownIds) rawId else null
            if (title.isNotEmpty() || ts.isNotEmpty()) {
                out.add(TitleGroup(title, ts, existing))
            }
        }
        return out
    }

    /// True when the text mentions threadpool and asks for a new topic.
    private fun isCreateTopicCommand(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT)
        val mentions = lower.contains("@threadpool") || Regex("(^|\\s)threadpool\\b").containsMatchIn(lower)
        if (!mentions) return false
        if (lower.contains("new topic for this")) return true
        if (Regex("\\b(create|start|open|make)\\b.{0,80}\\btopic\\b").containsMatchIn(lower)) return true
        if (Regex("\\bsplit\\b.{0,40}\\btopic\\b").containsMatchIn(lower)) return true
        return false
    }
}
