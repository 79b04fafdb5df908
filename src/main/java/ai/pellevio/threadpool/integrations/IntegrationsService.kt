/*
 * Builds the integration rows by merging the static IntegrationCatalog with the backend's
 * connected integrations, and runs the OAuth connect flow. A connect starts with oauthStartUrl,
 * whose URI is opened through openConnectUrl. The redirect's code and state then go to
 * finishOAuth, which exchanges them, encrypts the returned tokens with the space's SDK key and
 * uploads the ciphertext.
 */
package ai.pellevio.threadpool.integrations

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.CredentialE2EE
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.google.GoogleSyncSources

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Loads integration rows and handles OAuth connect/disconnect against the backend.
 */
object IntegrationsService {

  suspend fun loadRows(
    auth: SupabaseAuthClient,
    session: AuthSession,
  ): List<IntegrationRow> {
    // Keyed by id so each catalog entry finds its remote record; with duplicate ids, associateBy
    // keeps the last one.
    val connected = ThreadPoolAPI.integrations(auth, session)
      .associateBy { it.id }
    // Rows follow catalog order and cover every catalog entry, connected or not; backend ids
    // absent from the catalog get no row.
    return IntegrationCatalog.all.map { descriptor ->
      val remote = connected[descriptor.id]
      IntegrationRow(
        id = descriptor.id,
        name = descriptor.title,
        connected = remote != null,
        subtitle = if (descriptor.id == "jira") {
          // Jira prefers its site; e.g. jiraSite null and teamName "Ops" gives subtitle "Ops".
          remote?.jiraSite ?: remote?.teamName
        } else {
          remote?.teamName
        },
        jiraSite = remote?.jiraSite,
        jiraProjects = remote?.jiraProjects.orEmpty(),
        githubRepos = remote?.githubRepos.orEmpty(),
        slackChannels = remote?.slackChannels.orEmpty(),
        githubInstallUrl = remote?.githubInstallUrl,
        googleSync = remote?.googleSync ?: GoogleSyncSources.DEFAULT,
      )
    }
  }

  suspend fun oauthStartUrl(
    auth: SupabaseAuthClient,
    session: AuthSession,
    platform: String,
    spaceId: String,
  ): Uri {
    // Written before the request and left set on the shared client afterwards.
    auth.spaceId = spaceId
    return Uri.parse(
      ThreadPoolAPI.oauthStart(
        auth = auth,
        session = session,
        platform = platform,
        clientRedirect = IntegrationCatalog.MOBILE_OAUTH_REDIRECT,
      ),
    )
  }

  /** Exchanges the OAuth `code`, encrypts the returned tokens with the space's SDK key and uploads them. */
  suspend fun finishOAuth(
    context: Context,
    auth: SupabaseAuthClient,
    session: AuthSession,
    platform: String,
    code: String,
    state: String,
    installationId: String?,
    spaceId: String,
  ): String? {
    auth.spaceId = spaceId
    // Checked before the exchange, so a device without the key fails without sending the code.
    val sdkKey = SpaceKeyStore.sdk(context, spaceId)
      ?: throw AuthException("E2EE SDK unavailable — unlock another device or use recovery")
    val finish = ThreadPoolAPI.oauthFinish(
      auth = auth,
      session = session,
      platform = platform,
      code = code,
      state = state,
      installationId = installationId,
    )
    val tokens = finish.clientTokens
      ?: throw AuthException("$platform OAuth did not return tokens")
    // Copied so the flag can be added without altering the tokens' own metadata.
    val metadata = tokens.metadata.toMutableMap()
    if (tokens.botToken != null) {
      // Only a flag goes into plain metadata; the bot token itself is uploaded only inside the
      // ciphertext.
      metadata["has_bot_token"] = true
    }
    val ciphertext = CredentialE2EE.encryptOAuth(
      accessToken = tokens.accessToken,
      refreshToken = tokens.refreshToken,
      botToken = tokens.botToken,
      expiresAt = tokens.expiresAt,
      sdk = sdkKey,
    )
    ThreadPoolAPI.uploadCredential(
      auth = auth,
      session = session,
      platform = platform,
      accessTokenEncrypted = ciphertext,
      tokenExpiresAt = tokens.expiresAt,
      scopes = tokens.scopes,
      metadata = metadata,
    )
    // Possibly null; reached only if no step above threw.
    return finish.team
  }

  suspend fun disconnect(auth: SupabaseAuthClient, session: AuthSession, platform: String) {
    ThreadPoolAPI.disconnectIntegration(auth, session, platform)
  }

  fun openConnectUrl(context: Context, uri: Uri) {
    // NEW_TASK lets a non-Activity context start the viewer.
    context.startActivity(
      Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}
