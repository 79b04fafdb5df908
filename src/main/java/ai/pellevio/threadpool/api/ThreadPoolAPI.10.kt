package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.integrations.SlackChannelPick
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ThreadPoolAPI {

    private val json = Json { ignoreUnknownKeys = true }

    // ---- OAuth ---------------------------------------------------------

    /**
     * Finish an OAuth connect: the server exchanges the authorization code
     * and may relay the provider tokens back as `clientTokens`.
     *
     * @param installationId sent only when not blank.
     * @return the team name for display and any relayed client tokens.
     */
    suspend fun oauthFinish(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
        code: String,
        state: String,
        installationId: String? = null,
    ): OAuthFinishResult {
        val payload = buildJsonObject {
            put("platform", platform)
            put("code", code)
            put("state", state)
            if (!installationId.isNullOrBlank()) put("installation_id", installationId)
        }
        val body = auth.callFunction("oauth-finish", "POST", session.accessToken, payload.toString())
        val element = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val clientTokens = element["clientTokens"]?.jsonObject
            ?.takeIf { it["accessToken"]?.jsonPrimitive?.contentOrNull != null }
            ?.let {
                ClientOAuthTokens(
                    accessToken = it["accessToken"]!!.jsonPrimitive.contentOrNull!!,
                    refreshToken = it["refreshToken"]?.jsonPrimitive?.contentOrNull,
                    botToken = it["botToken"]?.jsonPrimitive?.contentOrNull,
                    expiresAt = it["expiresAt"]?.jsonPrimitive?.contentOrNull,
                    scopes = it["scopes"]?.jsonArray
                        ?.mapNotNull { s -> s.jsonPrimitive.contentOrNull } ?: emptyList(),
                    metadata = it["metadata"]?.jsonObject
                        ?.let { md -> jsonObjectToMap(md) } ?: emptyMap(),
                )
            }
        return OAuthFinishResult(
            teamName = element["team"]?.jsonPrimitive?.contentOrNull,
            clientTokens = clientTokens,
        )
    }

    /**
     * Refresh an expiring client-held OAuth access token by sending its
     * refresh token to the server. Throws [AuthException] when the reply
     * carries no access token.
     */
    suspend fun oauthRefresh(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
        refreshToken: String,
    ): OAuthRefreshResult {
        val payload = buildJsonObject {
            put("platform", platform)
            put("refreshToken", refreshToken)
        }
        val body = auth.callFunction(
            "oauth-refresh", "POST", session.accessToken, payload.toString()
        )
        val element = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        return OAuthRefreshResult(
            accessToken = element["accessToken"]?.jsonPrimitive?.contentOrNull
                ?: throw AuthException("oauth-refresh missing accessToken"),
            refreshToken = element["refreshToken"]?.jsonPrimitive?.contentOrNull,
            expiresAt = element["expiresAt"]?.jsonPrimitive?.contentOrNull,
        )
    }

    // ---- Integrations --------------------------------------------------

    /**
     * Fetch the account's integrations from the `integrations` function.
     * Rows without an id are skipped.
     */
    suspend fun integrations(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): List<RemoteIntegrationRow> {
        val body = auth.callFunction("integrations", "GET", session.accessToken)
        val root = json.parseToJsonElement(body).jsonObject
        val rows = root["integrations"]?.jsonArray ?: return emptyList()

        return rows.mapNotNull { element ->
            val row = element.jsonObject
            val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            RemoteIntegrationRow(
                id = id,
                teamName = row["teamName"]?.jsonPrimitive?.contentOrNull,
                jiraSite = row["jiraSite"]?.jsonPrimitive?.contentOrNull,
                jiraProjects = parseJiraProjects(row["jiraProjects"]?.jsonArray),
                repos = parseGithubRepos(row["githubRepos"]?.jsonArray),
                slackChannels = parseSlackChannels(row["slackChannels"]?.jsonArray),
                githubInstallUrl = row["githubInstallUrl"]?.jsonPrimitive?.contentOrNull,
                googleSync = parseGoogleSync(row["googleSync"]?.jsonObject),
            )
        }
    }

    /** Persist the selected Slack channels through `integrations` save_slack_channels. */
    suspend fun saveSlackChannels(
        auth: SupabaseAuthClient,
        session: AuthSession,
        channels: List<SlackChannelPick>,
    ) {
        val payload = buildJsonObject {
            put("action", "save_slack_channels")
            putJsonArray("channels") {
                for (ch in channels) {
                    add(buildJsonObject {
                        put("id", ch.id); put("name", ch.name); put("kind", ch.kind)
                    })
                }
            }
        }
        val body = auth.callFunction("integrations", "POST", session.accessToken, payload.toString())
        errorFrom(body)
    }

}
