package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import java.net.URLEncoder
import kotlin.sequences.asSequence
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray

/**
 * Calls to the server functions through [SupabaseAuthClient].
 */
class ThreadPoolAPI {

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }

    // ─── vertex-session: access token and Vertex project/location/model ───
    suspend fun vertexSession(auth: SupabaseAuthClient, session: AuthSession): VertexSession {
        val body = auth.callFunction("vertex-session", "POST", session.accessToken, "{}")
        val obj = json.parseToJsonElement(body).jsonObject
        val token = obj["accessToken"]?.jsonPrimitive?.contentOrNull ?: throw AuthException(
            obj["error"]?.jsonPrimitive?.contentOrNull ?: "vertex-session failed"
        )
        return VertexSession(
            accessToken = token,
            expiresIn = obj["expiresIn"]?.jsonPrimitive?.int ?: 600,
            project = obj["project"]?.jsonPrimitive?.contentOrNull ?: "",
            location = obj["location"]?.jsonPrimitive?.contentOrNull ?: "",
            model = obj["model"]?.jsonPrimitive?.contentOrNull ?: ""
        )
    }

    // ─── people: one page of the People catalog ───
    suspend fun peopleCatalog(
        auth: SupabaseAuthClient,
        session: AuthSession,
        filter: String = "all",
        limit: Int = 50,
        offset: Int = 0,
        q: String = ""
    ): PeopleCatalogApiPage {
        val qParam = if (q.isNotBlank()) "&q=${URLEncoder.encode(q, "UTF-8")}" else ""
        val query = "?filter=$filter&limit=$limit&offset=$offset$qParam"
        val body = auth.callFunction("people", "GET", session.accessToken, query = query)
        return parsePeopleCatalog(body)
    }

    // ─── people?id=: one person's detail ───
    suspend fun personDetail(
        auth: SupabaseAuthClient,
        session: AuthSession,
        idOrName: String
    ): PersonDetailResponse {
        val id = idOrName.trim()
        if (id.isEmpty()) throw AuthException("id required")
        val body = auth.callFunction("people", "GET", session.accessToken, query = "?id=${URLEncoder.encode(id, "UTF-8")}")
        return parsePersonDetail(body)
    }

    // ─── ask: question with optional topic ids and cosine scores ───
    suspend fun ask(auth: SupabaseAuthClient, session: AuthSession, question: String, topicIds: List<String>? = null, cosines: Map<String, Double>? = null): AskResponse {
        val q = question.replace("\\", "\\\\").replace("\"", "\\\"")
        val sb = StringBuilder("{\"question\":\"$q\"")
        if (!topicIds.isNullOrEmpty()) {
            sb.append(",\"topicIds\":[")
            topicIds.forEachIndexed { i, id -> if (i > 0) sb.append(','); sb.append("\"$id\"") }
            sb.append(']')
        }
        if (!cosines.isNullOrEmpty()) {
            sb.append(",\"cosines\":{")
            cosines.entries.forEachIndexed { i, (id, c) -> if (i > 0) sb.append(','); sb.append("\"$id\":$c") }
            sb.append("}")
        }
        sb.append("}")
        val body = auth.callFunction("ask", "POST", session.accessToken, sb.toString())
        return parseAskResponse(body)
    }

    // ─── ask-retrieve: cards plus Slack names keyed by id ───
    suspend fun askRetrieve(auth: SupabaseAuthClient, session: AuthSession, question: String, topicIds: List<String>? = null, cosines: Map<String, Double>? = null, clientJudge: Boolean = true): AskRetrieveResult {
        val obj = askFunction(auth, session, "ask-retrieve", question, topicIds, cosines, clientJudge)
        val cards = obj.optJSONArray("cards") ?: JSONArray()
        val names = obj.optJSONObject("slackNames")
            ?.let { no -> no.keys().asSequence().associateWith { no.optString(it, "") } } ?: emptyMap()
        return AskRetrieveResult(cards, names)
    }

    // ─── billing: raw response body of the billing function ───
    suspend fun billing(auth: SupabaseAuthClient, session: AuthSession): String =
        auth.callFunction("billing", "GET", session.accessToken)

}
