// Stand-in for the ThreadPool backend's integration functions: `oauth-start` (a state and the vendor's consent
// URL), `oauth-finish` (code for tokens, relayed to the app as `clientTokens`), `oauth-refresh`, `credentials`
// (the app's encrypted token bundle, stored and returned as sent, with plain scopes and metadata), and
// `integrations` (rows of the space's connected platforms; the picks the app saves land in the credential's
// metadata, where the vendor clients read them; `disconnect`).
package stubs.backend

import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonObject

object IntegrationFunctions {
    val all: Map<String, Handler> = mapOf(
        "oauth-start" to ::oauthStart, "oauth-finish" to ::oauthFinish, "oauth-refresh" to ::oauthRefresh,
        "credentials" to ::credentials, "integrations" to ::integrations,
    )
    private val scopes = mapOf(
        "slack" to listOf("channels:history", "channels:read", "groups:history", "im:history", "users:read", "search:read"),
        "github" to listOf("repo", "read:user"),
        "jira" to listOf("read:jira-work", "read:jira-user", "offline_access"),
        "google" to listOf("gmail.readonly", "chat.messages.readonly", "drive.readonly"),
    )

    private class Pending(val userId: String, val spaceId: String, val platform: String)
    private val states = mutableMapOf<String, Pending>()
    private val creds = mutableMapOf<Pair<String, String>, JsonObject>()
    private val teams = mutableMapOf<Pair<String, String>, String>()
    private val grants = mutableMapOf<Pair<String, String>, VendorTokens.Grant>()
    private val imap = mutableMapOf<String, JsonObject>()

    private fun platform(c: Call): String = c.need("platform").also {
        if (it !in scopes && it != "imap") throw StubError(400, "unsupported platform")
    }

    fun metadata(space: Space, platform: String): JsonObject =
        creds[space.id to platform]?.get("metadata") as? JsonObject ?: JsonObject(emptyMap())

    fun imapSettings(space: Space): JsonObject? = imap[space.id]

    private fun iso(epoch: Long?) = epoch?.let { Instant.ofEpochSecond(it).toString() }

    private fun oauthStart(c: Call): JsonObject {
        c.allow("POST")
        val p = platform(c)
        val state = token("st_")
        states[state] = Pending(c.user.id, c.space.id, p)
        val redirect = URLEncoder.encode(c.str("client_redirect") ?: "threadpool://oauth/callback", "UTF-8")
        val scope = URLEncoder.encode(scopes.getValue(p).joinToString(" "), "UTF-8")
        return obj("url" to "${BackendStub.start()}/oauth/$p/authorize?client_id=threadpool&scope=$scope&state=$state&redirect_uri=$redirect")
    }

    private fun oauthFinish(c: Call): JsonObject {
        c.allow("POST")
        val p = platform(c)
        val state = c.need("state")
        val pending = states[state]?.takeIf { it.userId == c.user.id && it.platform == p && it.spaceId == c.space.id }
            ?: throw StubError(400, "invalid or expired state")
        val account = VendorTokens.redeem(c.need("code"), state) ?: throw StubError(400, "invalid code")
        states.remove(state)
        val metadata = account + listOfNotNull(c.str("installation_id")?.toIntOrNull()?.let { "github_installation_id" to it })
        val grant = VendorTokens.mint(p, metadata)
        grants.put(pending.spaceId to p, grant)?.let(VendorTokens::revoke)
        val team = (account["team"] ?: account["jira_site"] ?: account["github_login"] ?: account["email"] ?: p).toString()
        teams[pending.spaceId to p] = team
        return obj("team" to team, "clientTokens" to obj(
            "accessToken" to grant.accessToken, "refreshToken" to grant.refreshToken, "botToken" to grant.botToken,
            "expiresAt" to iso(grant.expiresAt), "scopes" to scopes.getValue(p), "metadata" to metadata,
        ))
    }

    private fun oauthRefresh(c: Call): JsonObject {
        c.allow("POST")
        val p = platform(c)
        val grant = VendorTokens.refresh(p, c.need("refreshToken")) ?: throw StubError(400, "invalid refresh token")
        grants[c.space.id to p] = grant
        return obj("accessToken" to grant.accessToken, "refreshToken" to grant.refreshToken, "expiresAt" to iso(grant.expiresAt))
    }

    private fun credentials(c: Call): JsonObject {
        c.allow("GET", "POST")
        val p = platform(c)
        if (c.method == "GET" || c.action == "get") return obj("credential" to creds[c.space.id to p])
        creds[c.space.id to p] = obj(
            "platform" to p, "accessTokenEncrypted" to c.need("accessTokenEncrypted"),
            "encryptionVersion" to (c.body.num("encryptionVersion")?.toInt() ?: 1), "scopes" to c.body.strs("scopes"),
            "metadata" to (c.body["metadata"] as? JsonObject ?: JsonObject(emptyMap())), "tokenExpiresAt" to c.str("tokenExpiresAt"),
        )
        return obj("ok" to true)
    }

    private fun integrations(c: Call): JsonObject {
        c.allow("GET", "POST")
        val space = c.space
        if (c.method == "GET") {
            val rows = scopes.keys.filter { (space.id to it) in creds }.map { p ->
                val md = metadata(space, p)
                obj(
                    "id" to p, "teamName" to (teams[space.id to p] ?: p), "jiraSite" to md.s("jira_site"),
                    "jiraProjects" to md["jira_projects"], "githubRepos" to md["github_repos"],
                    "slackChannels" to md["slack_channels"], "googleSync" to md["google_sync"],
                )
            } + listOfNotNull(imap[space.id]?.let { obj("id" to "imap", "teamName" to (it.s("email") ?: it.s("username"))) })
            return obj("integrations" to rows)
        }
        fun pick(p: String, key: String, value: Any?): JsonObject {
            val cred = creds[space.id to p] ?: throw StubError(400, "connect $p first")
            creds[space.id to p] = JsonObject(cred + ("metadata" to JsonObject(metadata(space, p) + (key to json(value)))))
            return obj("ok" to true)
        }
        return when (c.action) {
            "save_slack_channels" -> pick("slack", "slack_channels", c.body.objs("channels"))
            "save_github_repos" -> pick("github", "github_repos", c.body.objs("repos"))
            "save_jira_projects" -> pick("jira", "jira_projects", c.body.objs("projects"))
            "save_google_sync" -> pick("google", "google_sync", c.body["sources"] as? JsonObject ?: throw StubError(400, "sources required"))
            "save_imap_connect" -> {
                imap[space.id] = obj("host" to c.need("host"), "port" to c.body.num("port")?.toInt(), "tls" to c.str("tls"),
                    "username" to c.need("username"), "email" to (c.str("email") ?: c.str("username")))
                obj("ok" to true)
            }
            "disconnect" -> {
                val p = platform(c)
                if (p == "imap") imap.remove(space.id)
                creds.remove(space.id to p); teams.remove(space.id to p)
                grants.remove(space.id to p)?.let(VendorTokens::revoke)
                obj("ok" to true)
            }
            else -> throw StubError(400, "unknown action")
        }
    }
}
