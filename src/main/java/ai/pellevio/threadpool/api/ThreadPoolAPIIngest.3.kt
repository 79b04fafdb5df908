package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.ingest.SlackChannelRef
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ThreadPoolAPIIngest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Client for the `github-ingest` function. Each call is one phase (discover | ack | done).
     * `discover` returns the status, the PRs and this cycle's selfLogin; an "already running"
     * error yields the status `already_running` with no PRs.
     */
    suspend fun githubDiscover(auth: SupabaseAuthClient, session: AuthSession): Triple<String, List<SlackChannelRef>, String> {
        val raw = try {
            auth.callFunction("github-ingest", "POST", session.accessToken, """{"action":"discover"}""")
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) {
                return Triple("already_running", emptyList(), "")
            }
            throw e
        }
        val o = json.parseToJsonElement(raw).jsonObject
        val places = o["prs"]?.jsonArray?.mapNotNull { parseSlackChannelRef(it.jsonObject) }.orEmpty()
        val status = o["status"]?.jsonPrimitive?.contentOrNull ?: "ok"
        val selfLogin = o["selfLogin"]?.jsonPrimitive?.contentOrNull ?: ""
        return Triple(status, places, selfLogin)
    }

    suspend fun githubAck(auth: SupabaseAuthClient, session: AuthSession, placeId: String, lastTs: String?, backfillDone: Boolean) {
        val args = buildJsonObject {
            put("action", "ack")
            put("placeId", placeId)
            put("lastTs", lastTs)
            put("backfillDone", backfillDone)
        }
        auth.callFunction("github-ingest", "POST", session.accessToken, args.toString())
    }

    suspend fun githubDone(auth: SupabaseAuthClient, session: AuthSession) {
        runCatching { auth.callFunction("github-ingest", "POST", session.accessToken, """{"action":"done"}""") }
    }

    /**
     * Client for the `jira-ingest` function — the Jira counterpart to [githubDiscover].
     * `discover` returns the issues plus this cycle's account identity.
     */
    suspend fun jiraDiscover(auth: SupabaseAuthClient, session: AuthSession): JiraDiscoverResult {
        val raw = try {
            auth.callFunction("jira-ingest", "POST", session.accessToken, """{"action":"discover"}""")
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) {
                return JiraDiscoverResult("already_running", emptyList(), "", "")
            }
            throw e
        }
        val o = json.parseToJsonElement(raw).jsonObject
        val issues = o["issues"]?.jsonArray?.mapNotNull { parseSlackChannelRef(it.jsonObject) }.orEmpty()
        return JiraDiscoverResult(
            o["status"]?.jsonPrimitive?.contentOrNull ?: "ok",
            issues,
            o["selfAccountId"]?.jsonPrimitive?.contentOrNull ?: "",
            o["selfName"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    suspend fun jiraAck(auth: SupabaseAuthClient, session: AuthSession, placeId: String, lastTs: String?, backfillDone: Boolean) {
        val args = buildJsonObject {
            put("action", "ack")
            put("placeId", placeId)
            put("lastTs", lastTs)
            put("backfillDone", backfillDone)
        }
        auth.callFunction("jira-ingest", "POST", session.accessToken, args.toString())
    }

    suspend fun jiraDone(auth: SupabaseAuthClient, session: AuthSession) {
        runCatching { auth.callFunction("jira-ingest", "POST", session.accessToken, """{"action":"done"}""") }
    }

    // --- Google (Gmail, Docs, Chat) ---

    suspend fun gmailDiscover(auth: SupabaseAuthClient, session: AuthSession) = googleDiscover(auth, session, "gmail-ingest")
    suspend fun gmailAck(auth: SupabaseAuthClient, session: AuthSession, placeId: String, lastTs: String?, backfillDone: Boolean) =
        googleAck(auth, session, "gmail-ingest", placeId, lastTs, backfillDone)
    suspend fun gmailDone(auth: SupabaseAuthClient, session: AuthSession) = googleDone(auth, session, "gmail-ingest")

    suspend fun docsDiscover(auth: SupabaseAuthClient, session: AuthSession) = googleDiscover(auth, session, "docs-ingest")
    suspend fun docsAck(auth: SupabaseAuthClient, session: AuthSession, placeId: String, lastTs: String?, backfillDone: Boolean) =
        googleAck(auth, session, "docs-ingest", placeId, lastTs, backfillDone)
    suspend fun docsDone(auth: SupabaseAuthClient, session: AuthSession) = googleDone(auth, session, "docs-ingest")

    suspend fun chatDiscover(auth: SupabaseAuthClient, session: AuthSession) = googleDiscover(auth, session, "chat-ingest")
    suspend fun chatAck(auth: SupabaseAuthClient, session: AuthSession, placeId: String, lastTs: String?, backfillDone: Boolean) =
        googleAck(auth, session, "chat-ingest", placeId, lastTs, backfillDone)
    suspend fun chatDone(auth: SupabaseAuthClient, session: AuthSession) = googleDone(auth, session, "chat-ingest")

    /** Re-sync of the `imap-ingest` source. */
    suspend fun imapResync(auth: SupabaseAuthClient, session: AuthSession) = ingestResync(auth, session, "imap-ingest")
}
