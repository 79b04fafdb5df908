package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.jira.JiraAPIClient
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ThreadPoolAPI {

    // ── Ship GitHub repos to the backend ────────────────────────────────
    suspend fun saveGithubRepos(auth: SupabaseAuthClient, session: AuthSession, repos: List<GithubAPIClient.RepoRef>) {
        val body = buildJsonObject {
            put("action", "save_github_repos")
            putJsonArray("repos") {
                repos.forEach { r ->
                    add(buildJsonObject {
                        put("id", r.id.toIntOrNull() ?: 0)
                        put("full_name", r.fullName)
                        put("private", r.isPrivate)
                    })
                }
            }
        }.toString()
        val resp = auth.callFunction("integrations", "POST", session.accessToken, body)
        errorFrom(resp)
    }

    // ── Ship Jira projects to the backend ───────────────────────────────
    suspend fun saveJiraProjects(auth: SupabaseAuthClient, session: AuthSession, projects: List<JiraAPIClient.JiraProjectRef>) {
        val body = buildJsonObject {
            put("action", "save_jira_projects")
            putJsonArray("projects") {
                projects.forEach { p ->
                    add(buildJsonObject {
                        put("id", p.id)
                        put("key", p.key)
                        put("name", p.name)
                    })
                }
            }
        }.toString()
        val resp = auth.callFunction("integrations", "POST", session.accessToken, body)
        errorFrom(resp)
    }

    // ── Save Google per-source sync toggles ─────────────────────────────
    suspend fun saveGoogleSync(auth: SupabaseAuthClient, session: AuthSession, sources: ai.pellevio.threadpool.google.GoogleSyncSources) {
        val body = buildJsonObject {
            put("action", "save_google_sync")
            putJsonObject("sources") {
                put("email", sources.email); put("docs", sources.docs); put("sheets", sources.sheets)
                put("drive", sources.drive); put("slides", sources.slides); put("chat", sources.chat)
            }
        }.toString()
        val resp = auth.callFunction("integrations", "POST", session.accessToken, body)
        errorFrom(resp)
    }
    /** Record an IMAP connection server-side; an empty email falls back to the username. */
    // ── Save the IMAP connection ────────────────────────────────────────
    suspend fun saveImapConnect(auth: SupabaseAuthClient, session: AuthSession, settings: ai.pellevio.threadpool.imap.ImapConnectionSettings) {
        val body = buildJsonObject {
            put("action", "save_imap_connect"); put("host", settings.host); put("port", settings.port)
            put("tls", settings.tls); put("username", settings.username)
            put("email", settings.email.ifEmpty { settings.username })
        }.toString()
        val resp = auth.callFunction("integrations", "POST", session.accessToken, body)
        errorFrom(resp)
    }

    // ── Credential vault ────────────────────────────────────────────────

    /**
     * Upload an already-encrypted credential to the `credentials` function;
     * the ciphertext is sent base64-encoded.
     */
    suspend fun uploadCredential(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
        accessTokenEncrypted: ByteArray,
        tokenExpiresAt: String?,
        scopes: List<String>,
        metadata: Map<String, Any?>,
        encryptionVersion: Int = 1,
    ) {
        val body = buildJsonObject {
            put("platform", platform)
            put("accessTokenEncrypted", android.util.Base64.encodeToString(accessTokenEncrypted, android.util.Base64.NO_WRAP))
            put("encryptionVersion", encryptionVersion)
            putJsonArray("scopes") { scopes.forEach { add(JsonPrimitive(it)) } }
            putJsonObject("metadata") { metadata.forEach { (k, v) -> putMetadataValue(k, v) } }
            tokenExpiresAt?.let { put("tokenExpiresAt", it) }
        }.toString()
        auth.callFunction("credentials", "POST", session.accessToken, body)
    }

    /** Disconnect an integration server-side. */
    suspend fun disconnectIntegration(auth: SupabaseAuthClient, session: AuthSession, platform: String) {
        val body = buildJsonObject { put("action", "disconnect"); put("platform", platform) }.toString()
        val resp = auth.callFunction("integrations", "POST", session.accessToken, body)
        errorFrom(resp)
    }
}
