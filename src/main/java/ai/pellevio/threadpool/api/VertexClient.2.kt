package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

object VertexClient {
    private const val EMBED_MODEL = "text-embedding-004"
    private const val EMBED_DIM = 768
    private const val EMBED_CHAR_LIMIT = 8000
    private val json = Json { ignoreUnknownKeys = true }

    private const val SLICE_TITLE_RULES = """
        Title rules:
        - 3–8 words naming the work itself (the problem, change, or decision)
        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)
        - Do not write status ("design doc updated", "PR opened", "reviewed and approved", "progress")
        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title
    """

    private const val SLICE_SUMMARY_RULES = """
        Summary: a neutral fact summary of the WORK so two sources of the same change embed near each other.
        Write 2–6 sentences: what the work is, the decision or change, and concrete artifacts (ticket, PR, doc) when they appear.
        Pull substance from the issue description / PR body / conversation — not from the latest status ping.
        Do not restate the title. Do not start with "X has opened a pull request titled …". Do not list commit subjects as the summary.
        Bot/CI lines (Vercel preview, Bugbot skipped) are noise: mention them only if they are the actual subject.
        Empty or one-line status ("created a ticket", "approved the policy") is not enough — say what the ticket or policy is about.
    """

    private const val SLICE_STATEMENT_RULES = """
        Statements: the proof log (who / when / what / kind). Only major commitments, decisions, opinions, and asks — not every message, not a commit changelog, not bot/CI.
        Quote their words, short. Keep the transcript timestamp in "when".
        kind: commitment (I will / I'll take this), decision (we agreed / going with), opinion (I think / we should not), ask (can you / please), action (starred / forwarded as a receipt).
        If they later walk it back, keep both rows with times. Skip "PR is up" / "lgtm" unless that is the decision.
    """

    private var generateRoute: Pair<String, Boolean>? = null

    const val TOPIC_AUTO = 0.92
    const val TOPIC_RETRIEVE = 0.74

    // ── Embeddings ───────────────────────────────────────────────────────
    /**
     * Embed one or more texts (Vertex batches via `instances[]`). Returns vectors in the
     * same order; empty vector = that row failed. Throws [ai.pellevio.threadpool.auth.AuthException]
     * on a non-2xx response or when no `predictions` come back.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun embedMany(texts: List<String>, session: VertexSession): List<DoubleArray> {
        if (texts.isEmpty()) return emptyList()

        val base = "https://${session.location}-aiplatform.googleapis.com/v1/projects/" +
            "${session.project}/locations/${session.location}/publishers/google/models/$EMBED_MODEL:predict"
        val url = URL(base)

        val instJson = buildString {
            append("""{"instances":[""")
            texts.forEachIndexed { i, t ->
                if (i > 0) append(',')
                val clipped = t.take(EMBED_CHAR_LIMIT)
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t")
                append("""{"content":"$clipped"}""")
            }
            append(
                """],"parameters":{"outputDimensionality":$EMBED_DIM}}""",
            )
        }

        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 45_000
            readTimeout = 45_000
            doOutput = true
        }

        conn.outputStream.use { it.write(instJson.toByteArray()) }

        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            .bufferedReader().readText()
        if (code !in 200..299) throw AuthException("Vertex embed $code ${text.take(240)}")

        val root = json.parseToJsonElement(text).jsonObject
        val preds = root["predictions"]?.jsonArray
            ?: throw AuthException("Vertex embed returned no vectors")
        return preds.map { pred ->
            val emb = pred.jsonObject["embeddings"]?.jsonObject
            val values = emb?.get("values")?.jsonArray
            if (values == null) {
                DoubleArray(0)
            } else {
                DoubleArray(values.size) { i -> values[i].jsonPrimitive.double }.let { vec ->
                    if (vec.size == EMBED_DIM) vec else DoubleArray(0)
                }
            }
        }
    }

}
