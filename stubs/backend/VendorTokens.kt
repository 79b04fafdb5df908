// Stand-in for the vendors' OAuth servers (Slack, GitHub, Jira/Atlassian, Google) behind the backend's
// `oauth-start`/`oauth-finish`/`oauth-refresh`, and the registry of the tokens it minted, which the vendor
// stand-ins check (`valid`) and ask whose they are (`account`). A test plays the user's consent with
// `approve(authorizeUrl, account)`: it answers the app's callback URL with a one-time code for that account.
package stubs.backend

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object VendorTokens {
    class Grant(
        val platform: String,
        val account: Map<String, Any?>,
        val accessToken: String,
        val refreshToken: String?,
        val botToken: String?,
        val expiresAt: Long?,
    )

    /** Lifetime of minted access tokens (Slack's never expire). */
    var ttlSeconds = 3600L
    private val grants = mutableListOf<Grant>()
    private val codes = mutableMapOf<String, Pair<String, Map<String, Any?>>>()

    /** The platform that holds the tokens: Gmail, Chat and Docs share Google's. */
    fun owner(platform: String): String = when (platform) {
        "gmail", "gchat", "gdocs", "chat", "docs" -> "google"
        else -> platform
    }

    private fun find(platform: String, token: String): Grant? = grants.firstOrNull {
        it.platform == owner(platform) && (it.accessToken == token || it.botToken == token) &&
            (it.expiresAt == null || it.expiresAt > nowSeconds())
    }

    @Synchronized
    fun valid(platform: String, token: String): Boolean = find(platform, token) != null

    /** Whose a live token is: the account given at consent (e.g. github_login, jira_cloud_id, slack_user_id). */
    @Synchronized
    fun account(platform: String, token: String): Map<String, Any?>? = find(platform, token)?.account

    @Synchronized
    fun mint(platform: String, account: Map<String, Any?> = emptyMap()): Grant {
        val p = owner(platform)
        val slack = p == "slack"
        return Grant(
            p, account,
            token(mapOf("slack" to "xoxp-", "github" to "gho_", "google" to "ya29.")[p] ?: "at_"),
            if (slack) null else token("rt_"),
            if (slack) token("xoxb-") else null,
            if (slack) null else nowSeconds() + ttlSeconds,
        ).also { grants += it }
    }

    /** A new grant for the same account in exchange for a live refresh token (which is spent), or null. */
    @Synchronized
    fun refresh(platform: String, refreshToken: String): Grant? {
        val old = grants.firstOrNull { it.platform == owner(platform) && it.refreshToken == refreshToken } ?: return null
        grants.remove(old)
        return mint(old.platform, old.account)
    }

    @Synchronized
    fun revoke(grant: Grant) {
        grants.remove(grant)
    }

    /** The user's consent at the vendor: the app's callback URL with a one-time code, the request's state and platform. */
    @Synchronized
    fun approve(authorizeUrl: String, account: Map<String, Any?> = emptyMap()): String {
        val q = URI(authorizeUrl).rawQuery.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val state = q["state"] ?: throw IllegalArgumentException("no state in $authorizeUrl")
        val code = token("code_")
        codes[code] = state to account
        val installation = account["github_installation_id"]?.let { "&installation_id=$it" } ?: ""
        // The backend's redirect names the platform of its authorize URL (/oauth/<platform>/authorize).
        val platform = URI(authorizeUrl).path.substringAfter("/oauth/").substringBefore('/')
        return "${q["redirect_uri"]}?code=$code&state=${URLEncoder.encode(state, "UTF-8")}&platform=$platform$installation"
    }

    /** The account a one-time code was approved for, if it was issued for [state]; the code is spent. */
    @Synchronized
    fun redeem(code: String, state: String): Map<String, Any?>? = codes.remove(code)?.takeIf { it.first == state }?.second
}
