package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.ingest.RemoteCredential
import ai.pellevio.threadpool.ingest.SlackChannelRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// ThreadPoolAPIIngest talks to the ingest functions on the backend: it starts resync
// runs, fetches stored platform credentials, and discovers Slack channels.
object ThreadPoolAPIIngest {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun slackResync(auth: SupabaseAuthClient, session: AuthSession): ResyncResult =
        ingestResync(auth, session, "slack-ingest")

    suspend fun githubResync(auth: SupabaseAuthClient, session: AuthSession): ResyncResult =
        ingestResync(auth, session, "github-ingest")

    suspend fun jiraResync(auth: SupabaseAuthClient, session: AuthSession): ResyncResult =
        ingestResync(auth, session, "jira-ingest")

    // Gmail / Docs / Chat go through the Google resync path.
    suspend fun gmailResync(auth: SupabaseAuthClient, session: AuthSession): ResyncResult =
        googleResync(auth, session, "gmail-ingest")

    suspend fun docsResync(auth: SupabaseAuthClient, session: AuthSession): ResyncResult =
        googleResync(auth, session, "docs-ingest")

    suspend fun chatResync(auth: SupabaseAuthClient, session: AuthSession): ResyncResult =
        googleResync(auth, session, "chat-ingest")

    // Every ingest function answers a resync with threads/topics counts, so one
    // resync call covers them all.
    private suspend fun ingestResync(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
    ): ResyncResult {
        val body = auth.callFunction(
            name = function,
            method = "POST",
            accessToken = session.accessToken,
            body = """{"action":"resync"}""",
        )
        return parseResync(body)
    }

    // The Google ingest functions use the same resync call as the others.
    private suspend fun googleResync(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
    ): ResyncResult = ingestResync(auth, session, function)

    private fun parseResync(body: String): ResyncResult {
        val obj = json.parseToJsonElement(body).jsonObject
        return ResyncResult(
            threads = obj["threads"]?.jsonPrimitive?.int ?: 0,
            topics = obj["topics"]?.jsonPrimitive?.int ?: 0,
        )
    }

    /**
     * Fetch the stored, encrypted credential for a platform from the `credentials`
     * edge function (`action: get`). Returns the raw stored row — ciphertext +
     * expiry + plaintext scopes/metadata. Returns null when no credential is stored
     * for the platform.
     *
     * POST is tried first; if the deployed function rejects it
     * (`accessTokenEncrypted required` / `method not allowed`), the call is retried
     * as GET with `?platform=`.
     */
    suspend fun fetchCredential(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
    ): RemoteCredential? {
        val body = try {
            auth.callFunction(
                name = "credentials",
                method = "POST",
                accessToken = session.accessToken,
                body = """{"action":"get","platform":${JsonPrimitive(platform)}}""",
            )
        } catch (e: AuthException) {
            // accessTokenEncrypted required / method not allowed → fall back to GET.
            val msg = e.message.orEmpty()
            if (msg.contains("accessTokenEncrypted required") || msg.contains("method not allowed")) {
                auth.callFunction(
                    name = "credentials",
                    method = "GET",
                    accessToken = session.accessToken,
                    query = "platform=$platform",
                )
            } else {
                throw e
            }
        }
        return parseRemoteCredential(json.parseToJsonElement(body).jsonObject)
    }

    fun parseRemoteCredential(obj: JsonObject): RemoteCredential? {
        val cred = obj["credential"]?.jsonObject ?: return null
        // Accept both camelCase and snake_case field names.
        val accessCt = jsonString(cred, "accessToken", "access_token", "accessTokenEncrypted") ?: return null
        val version = cred["encryptionVersion"]?.jsonPrimitive?.int
            ?: cred["encryption_version"]?.jsonPrimitive?.int ?: 0
        return RemoteCredential(
            encryptionVersion = version,
            accessTokenCiphertext = accessCt,
            refreshTokenCiphertext = jsonString(cred, "refreshToken", "refresh_token", "refreshTokenEncrypted"),
            expiresAt = jsonString(cred, "tokenExpiresAt", "token_expires_at"),
            scopes = cred["scopes"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            metadata = jsonObjectToMap(cred["metadata"]?.jsonObject),
        )
    }

    // First non-blank string value among the given keys.
    private fun jsonString(obj: JsonObject, vararg keys: String): String? {
        for (k in keys) obj[k]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotBlank()) return it }
        return null
    }

    // -----------------------------------------------------------------
    // Slack channel discovery.
    // -----------------------------------------------------------------

    /**
     * Ask the slack-ingest function to discover channels (`action: discover`).
     * Returns (status, channelRefs). status is taken from the response (defaulting
     * to `ok`), or is `already_running` when the backend reports a run already in
     * progress.
     */
    @Throws(AuthException::class)
    suspend fun slackDiscover(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<String, List<SlackChannelRef>> {
        val body = try {
            auth.callFunction(
                name = "slack-ingest",
                method = "POST",
                accessToken = session.accessToken,
                body = """{"action":"discover"}""",
            )
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) return "already_running" to emptyList()
            throw e
        }
        val obj = json.parseToJsonElement(body).jsonObject
        val channels = obj["channels"]?.jsonArray
            ?.mapNotNull { parseSlackChannelRef(it.jsonObject) } ?: emptyList()
        return (obj["status"]?.jsonPrimitive?.contentOrNull ?: "ok") to channels
    }

}
