/*
 * Wraps the backend ingest, credentials, topics and topic-commit functions. Each method builds a
 * small JSON action payload, sends it through SupabaseAuthClient.callFunction with the session's
 * access token, and reads the JSON reply into result types, filling absent fields with defaults.
 * The per-source workers share one cycle of calls: discover or claim, register or upsert places,
 * read active topics, ack each place's cursor, then done. All card rows go through one row parser.
 * Topic text is encrypted with TopicE2EE and the caller's sdk bytes before topicCommit and
 * topicRollup send it, and it is decrypted when active topics are read back. The only shared state
 * is the immutable JSON parser.
 */
package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.ingest.RemoteCredential
import ai.pellevio.threadpool.ingest.SlackChannelRef
import ai.pellevio.threadpool.ingest.TopicCommitResult
import ai.pellevio.threadpool.ingest.TopicMergedMaps
import ai.pellevio.threadpool.ingest.TopicNeighborHit
import ai.pellevio.threadpool.ingest.TopicRollupHint
import android.util.Base64
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// ThreadPoolAPIIngest talks to the ingest functions on the backend: it starts resync
// runs, fetches stored platform credentials, and discovers Slack channels.
object ThreadPoolAPIIngest {

    /**
     * Shared parser for every reply. Replies are read as element trees and picked apart by key, so
     * extra fields the backend adds are never read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * slackResync, githubResync and jiraResync differ only in the function name they pass to
     * ingestResync, which sends the same resync body to each.
     */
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
        // The body is a fixed literal. Any exception from callFunction is not caught here, so it
        // reaches the caller of the resync wrapper.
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
        // .jsonObject throws when the reply is a JSON array or primitive instead of an object, so
        // a malformed reply surfaces as an exception rather than as zero counts.
        val obj = json.parseToJsonElement(body).jsonObject
        // A missing key yields 0, but a present non-integer value makes .int throw. Example:
        // {"threads":3} gives ResyncResult(threads = 3, topics = 0).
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
        // Both branches produce the raw reply text, so the parse at the end runs the same way
        // whichever method succeeded.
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
            // The fallback is chosen only by matching these two substrings in the exception
            // message. Any other AuthException, and any other exception type, propagates
            // unchanged. An error from the GET retry itself is not caught.
            if (msg.contains("accessTokenEncrypted required") || msg.contains("method not allowed")) {
                // The GET sends the platform in the query string, since it has no body.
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
        // A reply without a "credential" object, or whose credential has no non-blank access
        // token, becomes null here, so null covers both an absent credential and an unusable one.
        return parseRemoteCredential(json.parseToJsonElement(body).jsonObject)
    }

    /**
     * Takes an already parsed reply object. Only the access token is required; every other field
     * falls back to null, an empty list or an empty map.
     */
    fun parseRemoteCredential(obj: JsonObject): RemoteCredential? {
        val cred = obj["credential"]?.jsonObject ?: return null
        // Accept both camelCase and snake_case field names.
        val accessCt = jsonString(cred, "accessToken", "access_token", "accessTokenEncrypted") ?: return null
        // The version is read from either key spelling, and when neither is present the credential
        // gets version 0. A present but non-integer value throws from .int instead of falling
        // through to the next key.
        val version = cred["encryptionVersion"]?.jsonPrimitive?.int
            ?: cred["encryption_version"]?.jsonPrimitive?.int ?: 0
        // JSON null entries in scopes are dropped. Metadata is converted recursively into plain
        // Kotlin maps, lists and scalars by jsonObjectToMap.
        return RemoteCredential(
            encryptionVersion = version,
            accessTokenEncrypted = accessCt,
            refreshTokenEncrypted = jsonString(cred, "refreshToken", "refresh_token", "refreshTokenEncrypted"),
            tokenExpiresAt = jsonString(cred, "tokenExpiresAt", "token_expires_at"),
            scopes = cred["scopes"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            metadata = jsonObjectToMap(cred["metadata"]?.jsonObject),
        )
    }

    // First non-blank string value among the given keys.
    private fun jsonString(obj: JsonObject, vararg keys: String): String? {
        // Keys are tried in the order given, and blank values are skipped. Example:
        // {"accessToken":" ","access_token":"abc"} returns "abc". If every key is missing, null or
        // blank, the result is null.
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
            // The "already running" case is detected only by a substring of the exception message.
            // The early return skips parsing entirely, so the caller gets that status with no
            // channels.
            if (e.message?.contains("already running") == true) return "already_running" to emptyList()
            throw e
        }
        // Channel rows without an "id" are dropped by parseSlackChannelRef, so the list can be
        // shorter than the reply's array. A missing "channels" key gives an empty list alongside
        // the reported status.
        val obj = json.parseToJsonElement(body).jsonObject
        val channels = obj["channels"]?.jsonArray
            ?.mapNotNull { parseSlackChannelRef(it.jsonObject) } ?: emptyList()
        // The status string is passed through as the server sent it; only its absence maps to
        // "ok".
        return (obj["status"]?.jsonPrimitive?.contentOrNull ?: "ok") to channels
    }

    /**
     * Registers the selected channels with the slack-ingest worker.
     * `channels` = [(channelId, name)]; the name is sent only when known.
     * Returns the server-normalized channel refs, or an empty list when the reply has no "channels".
     */
    suspend fun slackRegisterChannels(
        auth: SupabaseAuthClient, session: AuthSession,
        channels: List<Pair<String, String?>>,
    ): List<SlackChannelRef> {
        // Each pair becomes {"id":...} plus "name" only when the name is non-null, so a null name
        // is omitted rather than sent as JSON null. Example: ("C1", null) becomes {"id":"C1"}.
        val channelsJson = buildJsonArray {
            for ((id, name) in channels) add(buildJsonObject {
                put("id", id); name?.let { put("name", it) }
            })
        }
        val payload = buildJsonObject {
            put("action", "register-channels")
            put("channels", channelsJson)
        }.toString()
        val body = auth.callFunction("slack-ingest", "POST", session.accessToken, payload)
        // The reply's channel list is returned, not the caller's input. A reply without "channels"
        // yields an empty list, not the input pairs.
        val arr = json.parseToJsonElement(body).jsonObject["channels"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { parseSlackChannelRef(it.jsonObject) }
    }

    /** Fetches the active topics of a Slack channel and parses them with `sdk`. */
    suspend fun slackActiveTopics(
        auth: SupabaseAuthClient, session: AuthSession, channel: String, sdk: ByteArray,
    ): List<ChannelActiveTopic> {
        // Only the channel id is sent. The reply rows go to parseChannelActiveTopics with sdk, so
        // encrypted titles and summaries are decrypted locally.
        val payload = buildJsonObject {
            put("action", "active-topics"); put("channel", channel)
        }.toString()
        val body = auth.callFunction("slack-ingest", "POST", session.accessToken, payload)
        val arr = json.parseToJsonElement(body).jsonObject["activeTopics"]?.jsonArray
        // A missing "activeTopics" key passes null, which the parser turns into an empty list.
        return parseChannelActiveTopics(arr, sdk)
    }

    /** Commit the channel's cursor + backfill flag. */
    suspend fun slackAck(
        auth: SupabaseAuthClient, session: AuthSession, channel: String, lastTs: String, backfillDone: Boolean,
    ) {
        // lastTs is a non-null String here, so the cursor is always sent as a string value. The
        // GitHub, Jira and Google acks accept null and then send JSON null.
        val payload = buildJsonObject {
            put("action", "ack"); put("channel", channel); put("lastTs", lastTs); put("backfillDone", backfillDone)
        }.toString()
        // The reply is not read; only an exception from callFunction signals failure. That
        // exception is not caught here, unlike in the done call.
        auth.callFunction("slack-ingest", "POST", session.accessToken, payload)
    }

    /** Signals the end of the Slack ingest. Best-effort: failures are ignored. */
    suspend fun slackDone(auth: SupabaseAuthClient, session: AuthSession) {
        // runCatching swallows any exception from the call, so a failed done never stops the
        // caller; its result is discarded.
        runCatching { auth.callFunction("slack-ingest", "POST", session.accessToken, """{"action":"done"}""") }
    }

    /** Shared register-places round: send the selected place ids (and names) to the worker
     * function, and return the server-normalized refs.
     * `function` is the worker function name (e.g. slack-ingest). Accepts the server's
     * key variants ("places", then channels/prs/issues/threads/files/spaces), so the same parser
     * handles every worker's reply. */
    suspend fun registerIngestPlaces(
        auth: SupabaseAuthClient, session: AuthSession, function: String, places: List<Pair<String, String?>>,
    ): List<SlackChannelRef> {
        // The payload is {"action":"register-places","places":[...]}, with the same id and
        // optional name shape as slackRegisterChannels. Example: ("P7","Fix build") becomes
        // {"id":"P7","name":"Fix build"}.
        val payload = buildJsonObject {
            put("action", "register-places")
            put("places", buildJsonArray {
                places.forEach { (id, name) ->
                    add(buildJsonObject {
                        put("id", id)
                        name?.let { put("name", it) }
                    })
                }
            })
        }.toString()
        val body = auth.callFunction(function, "POST", session.accessToken, payload)
        val obj = json.parseToJsonElement(body).jsonObject
        // Keys are tried in this order, and the first one present wins even if its array is empty.
        // A reply with "places":[] and a non-empty "channels" therefore returns nothing. A present
        // key whose value is not an array makes .jsonArray throw.
        val arr = listOf("places", "channels", "prs", "issues", "threads", "files", "spaces")
            .firstNotNullOfOrNull { obj[it]?.jsonArray } ?: JsonArray(emptyList())
        // Rows are read as SlackChannelRef whatever the source, so every worker's cards share id,
        // name, lastTs, backfillDone and oldest.
        return arr.mapNotNull { parseSlackChannelRef(it.jsonObject) }
    }

    /** Per-place active-topic recall through the given worker function; the rows are parsed
     * like a channel's. */
    suspend fun activeTopicsForIngest(
        auth: SupabaseAuthClient, session: AuthSession, function: String, placeId: String, sdk: ByteArray,
    ): List<ChannelActiveTopic> {
        // Same as the channel variant, but the place is sent under "placeId" rather than
        // "channel", and the function name comes from the caller.
        val payload = buildJsonObject {
            put("action", "active-topics"); put("placeId", placeId)
        }.toString()
        val body = auth.callFunction(function, "POST", session.accessToken, payload)
        val arr = json.parseToJsonElement(body).jsonObject["activeTopics"]?.jsonArray
        return parseChannelActiveTopics(arr, sdk)
    }

    /**
     * Client for the `github-ingest` function. Each call is one phase (discover | ack | done).
     * `discover` returns the status, the PRs and this cycle's selfLogin; an "already running"
     * error yields the status `already_running` with no PRs.
     */
    suspend fun githubDiscover(auth: SupabaseAuthClient, session: AuthSession): Triple<String, List<SlackChannelRef>, String> {
        // Unlike slackDiscover, the reply here also carries "selfLogin". On "already running" the
        // triple is ("already_running", empty list, "").
        val raw = try {
            auth.callFunction("github-ingest", "POST", session.accessToken, """{"action":"discover"}""")
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) {
                return Triple("already_running", emptyList(), "")
            }
            throw e
        }
        val o = json.parseToJsonElement(raw).jsonObject
        // PR rows come only from the "prs" key; .orEmpty() turns a missing key into an empty list.
        val places = o["prs"]?.jsonArray?.mapNotNull { parseSlackChannelRef(it.jsonObject) }.orEmpty()
        val status = o["status"]?.jsonPrimitive?.contentOrNull ?: "ok"
        // selfLogin defaults to an empty string, not null, so a missing login and an empty one
        // look the same to the caller.
        val selfLogin = o["selfLogin"]?.jsonPrimitive?.contentOrNull ?: ""
        return Triple(status, places, selfLogin)
    }

    /**
     * put with a null String? writes JSON null, so a place with no cursor sends "lastTs":null
     * instead of omitting the key.
     */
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
        // Failures are swallowed and the result discarded, as in the other done calls.
        runCatching { auth.callFunction("github-ingest", "POST", session.accessToken, """{"action":"done"}""") }
    }

    /**
     * Client for the `jira-ingest` function — the Jira counterpart to [githubDiscover].
     * `discover` returns the issues plus this cycle's account identity.
     */
    suspend fun jiraDiscover(auth: SupabaseAuthClient, session: AuthSession): JiraDiscoverResult {
        // Same error mapping as githubDiscover, but the result is a JiraDiscoverResult with two
        // identity fields, both empty on "already running".
        val raw = try {
            auth.callFunction("jira-ingest", "POST", session.accessToken, """{"action":"discover"}""")
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) {
                return JiraDiscoverResult("already_running", emptyList(), "", "")
            }
            throw e
        }
        val o = json.parseToJsonElement(raw).jsonObject
        // Issue rows come only from "issues"; their ids, names and cursors are parsed exactly like
        // Slack channels.
        val issues = o["issues"]?.jsonArray?.mapNotNull { parseSlackChannelRef(it.jsonObject) }.orEmpty()
        // Constructor arguments are positional: status, issues, selfAccountId, selfName. Each
        // string defaults to "ok" or "" when absent.
        return JiraDiscoverResult(
            o["status"]?.jsonPrimitive?.contentOrNull ?: "ok",
            issues,
            o["selfAccountId"]?.jsonPrimitive?.contentOrNull ?: "",
            o["selfName"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * Same payload as githubAck, sent to jira-ingest, so a null lastTs is sent as JSON null.
     */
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
    /**
     * The Gmail, Docs and Chat entry points only bind a function name to the private
     * googleDiscover, googleAck and googleDone helpers, and their return types are inferred from
     * those helpers.
     */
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

    /*
     * IMAP ingest calls and the discovery call. Each posts an `action` payload to an
     * edge function and reads back its JSON reply.
     */
    // ---- Mail (imap-ingest edge function) ----------------

    // Claims the run. An "already running" error maps to ("already_running", "").
    suspend fun imapClaim(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Pair<String, String> {
        // The call and the parse both sit inside the try, but only AuthException is caught, so a
        // reply that is not a JSON object still throws.
        return try {
            val body = auth.callFunction(
                "imap-ingest", "POST", session.accessToken,
                """{"action":"claim"}""",
            )
            val o = json.parseToJsonElement(body).jsonObject
            val status = o["status"]?.jsonPrimitive?.contentOrNull ?: "ok"
            val selfEmail = o["selfEmail"]?.jsonPrimitive?.contentOrNull
            // A missing selfEmail becomes "", so both parts of the pair are non-null. On "already
            // running" the pair is ("already_running", "").
            Pair(status, selfEmail ?: "")
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true) Pair("already_running", "")
            else throw e
        }
    }

    // Upserts mailboxes as places and returns the resulting thread cards.
    suspend fun imapUpsertPlaces(
        auth: SupabaseAuthClient,
        session: AuthSession,
        places: List<Pair<String, String?>>,
    ): List<SlackChannelRef> {
        // The id and optional name shape matches the other registration calls. The action,
        // however, is "upsert_places" with an underscore, and the rows come back under "threads"
        // only.
        val arr = buildJsonArray {
            for ((k, v) in places) {
                add(buildJsonObject {
                    put("id", k)
                    if (v != null) put("name", v)
                })
            }
        }
        val body = buildJsonObject {
            put("action", "upsert_places")
            put("places", arr)
        }.toString()
        val resp = auth.callFunction("imap-ingest", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        // A missing "threads" key yields an empty list, and rows without an id are dropped.
        val rows = obj["threads"]?.jsonArray ?: JsonArray(emptyList())
        return rows.mapNotNull { parseSlackChannelRef(it.jsonObject) }
    }

    // Pulls the active topics for one mailbox place.
    suspend fun imapPullMeta(
        auth: SupabaseAuthClient,
        session: AuthSession,
        placeId: String,
        sdk: ByteArray,
    ): List<ChannelActiveTopic> {
        // Same request shape as activeTopicsForIngest, but the action is "pull_meta" and it is
        // sent to imap-ingest.
        val body = buildJsonObject {
            put("action", "pull_meta")
            put("placeId", placeId)
        }.toString()
        val resp = auth.callFunction("imap-ingest", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        return parseChannelActiveTopics(obj["activeTopics"]?.jsonArray, sdk)
    }

    // Acks a mailbox with its last timestamp and backfill flag.
    suspend fun imapAck(
        auth: SupabaseAuthClient,
        session: AuthSession,
        placeId: String,
        lastTs: String,
        backfillDone: Boolean,
    ) {
        // lastTs is non-null here, as in slackAck, so the cursor always goes out as a string.
        val body = buildJsonObject {
            put("action", "ack")
            put("placeId", placeId)
            put("lastTs", lastTs)
            put("backfillDone", backfillDone)
        }.toString()
        auth.callFunction("imap-ingest", "POST", session.accessToken, body)
    }

    // Reports the Mail pull as done; failures are ignored.
    suspend fun imapDone(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ) {
        // Any failure is swallowed and the result discarded.
        runCatching {
            auth.callFunction(
                "imap-ingest", "POST", session.accessToken,
                """{"action":"done"}""",
            )
        }
    }

    // ---- Discovery (action=discover)

    private suspend fun googleDiscover(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
    ): GoogleDiscoverResult {
        // The try covers both the request and the parse, but only AuthException is caught. An
        // "already running" message yields an empty GoogleDiscoverResult carrying that status.
        return try {
            val body =
                """{"action":"discover"}"""
            val resp = auth.callFunction(
                function, "POST", session.accessToken, body,
            )
            val obj = json.parseToJsonElement(resp).jsonObject
            // The card array may come under `threads`, `files` or `issues`.
            val rows =
                (
                    obj["threads"]?.jsonArray
                        ?: obj["files"]?.jsonArray
                        ?: obj["issues"]?.jsonArray
                        ?: JsonArray(emptyList())
                )
            // Example: {"files":[{"id":"f1"}]} with no "threads" key yields one card with lastTs
            // "0" and backfillDone false. If "threads" is present it wins, even when empty.
            val cards = rows.mapNotNull { parseSlackChannelRef(it.jsonObject) }
            // Falls back to `selfLogin` when `selfEmail` is missing.
            GoogleDiscoverResult(
                obj["status"]?.jsonPrimitive?.contentOrNull ?: "ok",
                cards,
                obj["selfEmail"]?.jsonPrimitive?.contentOrNull
                    ?: obj["selfLogin"]?.jsonPrimitive?.contentOrNull
                    ?: "",
                obj["selfName"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } catch (e: AuthException) {
            if (e.message?.contains("already running") == true)
                GoogleDiscoverResult("already_running", emptyList(), "", "")
            else throw e
        }
    }

    /**
     * Sends threads as plain JSON and topics with an encrypted payload in one topic-commit
     * request, then reads back the counts and the rollup hints.
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun topicCommit(
        auth: SupabaseAuthClient,
        session: AuthSession,
        threads: List<PreparedThread>,
        topics: List<PreparedTopic>,
        retrieve: Double = VertexClient.TOPIC_RETRIEVE,
        forceAttachTopicId: String? = null,
        sdk: ByteArray,
    ): TopicCommitResult {
        // Each thread is serialised field by field; only permalink is optional and is omitted when
        // null. Nested lists go through mapListToJson, stringListJson and doubleListJson, so every
        // thread row has the same shape.
        val threadRows = buildJsonArray {
            threads.forEach { t ->
                add(buildJsonObject {
                    put("platform", t.platform)
                    put("platformItemId", t.platformItemId)
                    put("channel", t.channel)
                    t.permalink?.let { put("permalink", it) }
                    put("kind", t.kind)
                    put("title", t.title)
                    put("summary", t.summary)
                    put("attention", t.attention)
                    put("participants", mapListToJson(t.participants))
                    put("statements", mapListToJson(t.statements))
                    put("entityKeys", stringListJson(t.entityKeys))
                    put("lastActivity", t.lastActivity)
                    put("place", t.place)
                    put("placeLabel", t.placeLabel)
                    put("blockedBy", stringListJson(t.blockedBy))
                    put("blocking", stringListJson(t.blocking))
                    put("embedding", doubleListJson(t.embedding))
                    put("links", mapListToJson(t.links))
                })
            }
        }
        // For each topic, TopicE2EE.statements is given the topic and every thread in the batch,
        // and encryptTopic seals the topic with those statements using sdk. The encrypted payload
        // and its summaryHash are sent alongside the plain fields.
        val topicRows = buildJsonArray {
            topics.forEach { t ->
                val statements = TopicE2EE.statements(t, threads)
                val encrypted = TopicE2EE.encryptTopic(t, statements, sdk)
                add(buildJsonObject {
                    put("title", t.title)
                    put("summary", t.summary)
                    put("attention", t.attention)
                    put("entityKeys", stringListJson(t.entityKeys))
                    put("participants", mapListToJson(t.participants))
                    put("places", placesToJson(t.places))
                    put("threadItemIds", stringListJson(t.threadItemIds))
                    put("blockedBy", stringListJson(t.blockedBy))
                    put("blocking", stringListJson(t.blocking))
                    put("embedding", doubleListJson(t.embedding))
                    put("forceNewTopic", t.forceNewTopic)
                    // NO_WRAP keeps the Base64 text free of line breaks, so the ciphertext fits a
                    // single JSON string value.
                    put("encryptedPayload", Base64.encodeToString(encrypted.payload, Base64.NO_WRAP))
                    // The version is fixed at 1 for every topic written here, the same value
                    // topicRollup sends.
                    put("encryptionVersion", 1)
                    put("summaryHash", encrypted.summaryHash)
                    // Attach and gray-neighbour hints are sent only when present: null or empty
                    // ids are omitted, and the cosine is omitted when null.
                    if (!t.attachTopicId.isNullOrEmpty()) put("attachTopicId", t.attachTopicId)
                    if (!t.attachMatchReason.isNullOrEmpty()) put("attachMatchReason", t.attachMatchReason)
                    if (!t.grayNeighborId.isNullOrEmpty()) put("grayNeighborId", t.grayNeighborId)
                    t.grayNeighborCosine?.let { put("grayNeighborCosine", it) }
                })
            }
        }
        // The request body nests both row arrays together with the retrieve value, and
        // forceAttachTopicId is left out when it is null or empty.
        val response = auth.callFunction(
            "topic-commit", method = "POST", accessToken = session.accessToken,
            body = buildJsonObject {
                put("threads", threadRows)
                put("topics", topicRows)
                put("retrieve", retrieve)
                if (!forceAttachTopicId.isNullOrEmpty()) put("forceAttachTopicId", forceAttachTopicId)
            }.toString(),
        )
        val root = json.parseToJsonElement(response).jsonObject
        // Rollup rows without a non-empty id are dropped. Example: a reply of {"rollups":[]} after
        // sending 2 threads and 1 topic gives threads = 2, topics = 1 and no rollups.
        val rollups = root["rollups"]?.jsonArray
            ?.mapNotNull { parseRollupHint(it.jsonObject) }
            .orEmpty()
        // Counts fall back to the local sizes when the server omits them.
        return TopicCommitResult(
            threads = root["threads"]?.jsonPrimitive?.int ?: threads.size,
            topics = root["topics"]?.jsonPrimitive?.int ?: topics.size,
            rollups = rollups,
        )
    }

    /**
     * Shared by gmailAck, docsAck and chatAck. The body matches githubAck, so a null lastTs goes
     * out as JSON null. The reply is ignored, and errors propagate.
     */
    private suspend fun googleAck(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
        placeId: String,
        lastTs: String?,
        backfillDone: Boolean,
    ) {
        auth.callFunction(
            function,
            method = "POST",
            accessToken = session.accessToken,
            body = buildJsonObject {
                put("action", "ack")
                put("placeId", placeId)
                put("lastTs", lastTs)
                put("backfillDone", backfillDone)
            }.toString(),
        )
    }

    // Failures of the done call are ignored.
    private suspend fun googleDone(
        auth: SupabaseAuthClient,
        session: AuthSession,
        function: String,
    ) {
        // runCatching discards both the result and any exception.
        runCatching {
            auth.callFunction(function, method = "POST", accessToken = session.accessToken, body = "{\"action\":\"done\"}")
        }
    }

    /**
     * Merging goes to the topics function, not topic-commit, and keepId and dropId are sent as
     * given.
     */
    suspend fun topicMerge(auth: SupabaseAuthClient, session: AuthSession, keepId: String, dropId: String): TopicMergeResult {
        val payload = buildJsonObject {
            put("action", "merge")
            put("keepId", keepId)
            put("dropId", dropId)
        }
        val body = auth.callFunction("topics", "POST", session.accessToken, payload.toString())
        val root = json.parseToJsonElement(body).jsonObject
        // A reply without "keepId" counts as failure. An AuthException is thrown carrying the
        // server's "error" text, or "merge failed" when there is none, instead of returning a
        // result.
        val id = root["keepId"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException(root["error"]?.jsonPrimitive?.contentOrNull ?: "merge failed")
        // keepId is taken from the reply rather than the argument. Member summaries drop null
        // entries, and the prior title and summary default to "".
        return TopicMergeResult(
            keepId = id,
            memberSummaries = root["memberSummaries"]?.jsonArray?.mapNotNull {
                it.jsonPrimitive.contentOrNull
            } ?: emptyList(),
            priorTitle = root["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            priorSummary = root["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * Encrypts the new title/summary client-side and commits the rollup; they travel only in the encrypted payload.
     */
    suspend fun topicRollup(
        auth: SupabaseAuthClient,
        session: AuthSession,
        topicId: String,
        title: String,
        summary: String,
        embedding: List<Double>,
        sdk: ByteArray,
    ) {
        // Sent to topic-commit with action "rollup". topicId and the embedding are plain, and
        // version 1 matches topicCommit. The reply is not read.
        val enc = TopicE2EE.encryptRollup(title, summary, sdk)
        val payload = buildJsonObject {
            put("action", "rollup")
            put("topicId", topicId)
            put("embedding", doubleListJson(embedding))
            put("encryptedPayload", Base64.encodeToString(enc.payload, Base64.NO_WRAP))
            put("encryptionVersion", 1)
            put("summaryHash", enc.summaryHash)
        }
        auth.callFunction("topic-commit", "POST", session.accessToken, payload.toString())
    }

    /**
     * Shared parser for every card row. An id is required, and rows lacking it return null so
     * mapNotNull drops them. The defaults are: name null, lastTs and oldest "0", and backfillDone
     * false.
     */
    private fun parseSlackChannelRef(row: JsonObject): SlackChannelRef? {
        val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return null
        return SlackChannelRef(
            id = id,
            name = row["name"]?.jsonPrimitive?.contentOrNull,
            lastTs = row["lastTs"]?.jsonPrimitive?.contentOrNull ?: "0",
            backfillDone = row["backfillDone"]?.jsonPrimitive?.booleanOrNull ?: false,
            oldest = row["oldest"]?.jsonPrimitive?.contentOrNull ?: "0",
        )
    }

    /**
     * Reads a channel's active topics. When the SDK key is given, an encrypted
     * payload, if present, is decrypted and its title, summary and participants
     * replace the plain ones.
     */
    private fun parseChannelActiveTopics(arr: JsonArray?, sdk: ByteArray?): List<ChannelActiveTopic> {
        // A null array, meaning the reply lacked "activeTopics", gives an empty list.
        if (arr == null) return emptyList()
        return arr.mapNotNull { el ->
            val o = el.jsonObject
            // Rows without an id are skipped through the labelled return, which drops only that
            // row.
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            var title = o["title"]?.jsonPrimitive?.contentOrNull ?: ""
            var summary = o["summary"]?.jsonPrimitive?.contentOrNull ?: ""
            // Plain participants use display_name and fall back to name only when display_name is
            // missing or JSON null. A display_name of "" drops the participant without trying
            // name. Each kept one becomes a map of name and involvement, with involvement "" when
            // absent.
            var participants = o["participants"]?.jsonArray?.mapNotNull { p ->
                val po = p.jsonObject
                val name = po["display_name"]?.jsonPrimitive?.contentOrNull
                    ?: po["name"]?.jsonPrimitive?.contentOrNull
                if (name.isNullOrEmpty()) null
                else mapOf("name" to name, "involvement" to (po["involvement"]?.jsonPrimitive?.contentOrNull ?: ""))
            } ?: emptyList()
            // Every caller in this object passes a non-null sdk, so the decrypt path is always
            // tried for rows read through them.
            if (sdk != null) {
                val enc = o["encryptedPayload"]?.jsonPrimitive?.contentOrNull
                    ?: o["encrypted_payload"]?.jsonPrimitive?.contentOrNull
                // Both key spellings are accepted. When decodeBase64 returns null or
                // decryptPayload throws, payload stays null and the plain title, summary and
                // participants are kept. The decrypt exception is swallowed by runCatching.
                val payload = TopicE2EE.decodeBase64(enc)?.let {
                    runCatching { TopicE2EE.decryptPayload(it, sdk) }.getOrNull()
                }
                if (payload != null) {
                    title = payload.title
                    summary = payload.summary
                    // Decrypted participants replace the plain list only when the payload has a
                    // participant list. Names are trimmed and blank ones dropped, with
                    // display_name again winning over name.
                    payload.participants?.let { plist ->
                        participants = plist.mapNotNull { p ->
                            (p["display_name"] ?: p["name"])?.trim()
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { mapOf("name" to it, "involvement" to (p["involvement"] ?: "")) }
                        }
                    }
                }
            }
            // attention defaults to "participated" when absent, and entity keys drop JSON null
            // entries.
            ChannelActiveTopic(
                id = id,
                title = title,
                summary = summary,
                attention = o["attention"]?.jsonPrimitive?.contentOrNull ?: "participated",
                entityKeys = o["entityKeys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                people = participants,
            )
        }
    }

    // Turns JSON rows into rollup hints and neighbour hits, and converts JSON values to plain maps,
    // lists and JSON arrays.
    private fun parseRollupHint(row: JsonObject): TopicRollupHint? {
        // A rollup row needs a non-empty id. Neighbours without one are dropped by neighborHit.
        val id = row["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: return null
        val neighbors = row["neighbors"]?.jsonArray?.mapNotNull {
            neighborHit(it.jsonObject)
        } ?: emptyList()
        val merged = row["merged"]?.jsonObject ?: JsonObject(emptyMap())
        // matchReason falls back on the matched flag: a row with "matched":true and no reason gets
        // "matched", and any other row gets "created". A missing "merged" is read as an empty
        // object, so every merged list is empty and sourceLinkCount is 0.
        return TopicRollupHint(
            id = id,
            matched = row["matched"]?.jsonPrimitive?.booleanOrNull ?: false,
            matchReason = row["matchReason"]?.jsonPrimitive?.contentOrNull
                ?: if (row["matched"]?.jsonPrimitive?.booleanOrNull == true) "matched" else "created",
            priorTitle = row["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            priorSummary = row["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            incomingTitle = row["incomingTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            incomingSummary = row["incomingSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            memberSummaries = row["memberSummaries"]?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList(),
            neighbors = neighbors,
            grayNeighbor = row["grayNeighbor"]?.jsonObject?.let { neighborHit(it) },
            merged = TopicMergedMaps(
                entityKeys = merged["entityKeys"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                people = merged["people"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                blockedBy = merged["blockedBy"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                blocking = merged["blocking"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                    ?: emptyList(),
                sourceLinkCount = merged["sourceLinkCount"]?.jsonPrimitive?.int ?: 0,
            ),
        )
    }

    /**
     * cosine defaults to 0.0 when absent, but a present non-numeric value makes .double throw.
     * Title and summary default to "".
     */
    private fun neighborHit(n: JsonObject): TopicNeighborHit? {
        val nid = n["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: return null
        return TopicNeighborHit(
            id = nid,
            title = n["title"]?.jsonPrimitive?.contentOrNull ?: "",
            cosine = n["cosine"]?.jsonPrimitive?.double ?: 0.0,
            summary = n["summary"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    /**
     * A null object gives an empty map, which is what parseRemoteCredential stores when the
     * credential has no metadata.
     */
    private fun jsonObjectToMap(obj: JsonObject?): Map<String, Any?> {
        if (obj == null) return emptyMap()
        return obj.mapValues { (_, v) -> jsonElementToAny(v) }
    }

    /**
     * Quoted strings stay strings even when they look numeric. Other primitives are tried as
     * boolean, then Long, then Double. Example: "42" (quoted) stays "42", 42 becomes 42L, 1.5
     * becomes 1.5, 1e3 fails as Long and becomes 1000.0, and true stays true.
     */
    private fun jsonElementToAny(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            el.isString -> el.content
            el.booleanOrNull != null -> el.boolean
            el.content.toLongOrNull() != null -> el.content.toLong()
            el.content.toDoubleOrNull() != null -> el.content.toDouble()
            else -> el.content
        }
        is JsonArray -> el.map { jsonElementToAny(it) }
        is JsonObject -> jsonObjectToMap(el)
        else -> null
    }

    /**
     * Each value becomes a JSON string element, in list order.
     */
    private fun stringListJson(values: List<String>): JsonArray = buildJsonArray {
        values.forEach { add(JsonPrimitive(it)) }
    }

    /**
     * Each value becomes a JSON number, in list order, which is how embeddings are sent.
     */
    private fun doubleListJson(values: List<Double>): JsonArray = buildJsonArray {
        values.forEach { add(JsonPrimitive(it)) }
    }

    /**
     * Each map becomes a flat object of string values, with keys in the map's iteration order.
     */
    private fun mapListToJson(values: List<Map<String, String>>): JsonArray = buildJsonArray {
        values.forEach { row ->
            add(buildJsonObject {
                row.forEach { (k, v) -> put(k, v) }
            })
        }
    }

    // Converts each place map into a JSON object; null values are skipped,
    // unknown value types are written as their string form.
    private fun placesToJson(places: List<Map<String, Any?>>): JsonArray =
        buildJsonArray {
            // Example: {"id":"C1","count":3,"note":null,"tags":["a"]} becomes
            // {"id":"C1","count":3,"tags":"[a]"}, since a list falls through to toString.
            for (place in places) {
                add(buildJsonObject {
                    for ((k, v) in place) {
                        when (v) {
                            null -> Unit
                            is String -> put(k, v)
                            is Boolean -> put(k, v)
                            is Number -> put(k, v)
                            else -> put(k, v.toString())
                        }
                    }
                })
            }
        }

    // ── Results ───────────────────────────────────────────────────────
    data class GoogleDiscoverResult(
        val status: String,
        val places: List<SlackChannelRef>,
        val selfEmail: String,
        val selfName: String,
    )

    /**
     * status is "already_running" when discover was refused because a run is already going, and
     * otherwise the server's status or "ok". The identity strings are "" when absent.
     */
    data class JiraDiscoverResult(
        val status: String,
        val issues: List<SlackChannelRef>,
        val selfAccountId: String,
        val selfName: String,
    )

    /**
     * Counts are 0 when the resync reply omits them.
     */
    data class ResyncResult(
        val threads: Int,
        val topics: Int,
    )

}
