/*
 * Wraps calls to the backend's named functions, made through SupabaseAuthClient.callFunction with
 * the session's access token, and turns their JSON replies into the app's row and result types.
 * Request bodies are mostly built with buildJsonObject, a few with org.json or hand-written JSON
 * strings. Replies are read as untyped trees, and most pass through errorFrom, which raises
 * AuthException when the body carries a non-empty "error" string. The parsers accept both
 * camelCase and snake_case keys, skip rows that lack their required id, and fill absent optional
 * fields with defaults. The object holds no state besides the shared Json parser, so calls are
 * independent; the one exception is that topic-history release and heartbeat take the leaseId that
 * topicHistoryClaim returned.
 */
package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.meeting.MeetingCard
import ai.pellevio.threadpool.meeting.MeetingSessionService
import ai.pellevio.threadpool.topics.TopicCatalogQuery
import android.util.Base64
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.json.JSONArray
import org.json.JSONObject

/** Thrown when the server reports a pending migration. */
class MigrationPendingException(message: String) : IOException(message)

// Calls to the server's functions and the parsing of their JSON replies.
/**
 * Thin client for the backend functions, called through [SupabaseAuthClient].
 *
 * Every call passes the session's access token.
 */
object ThreadPoolAPI {

    /**
     * Every reply in this object is read with parseToJsonElement into a JsonObject tree, and
     * fields are picked out by key, so keys the code never asks for are simply ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fetches the signed-in user and their spaces. The reply must carry a "user" entry; its email
     * may still be null when the server leaves it out.
     */
    @Throws(AuthException::class)
    suspend fun me(auth: SupabaseAuthClient, session: AuthSession): MeResponse {
        val body = auth.callFunction("me", "GET", session.accessToken)
        val obj = json.parseToJsonElement(body).jsonObject
        // This line only checks that the entry exists and discards the result. A missing user key
        // raises AuthException, while a user value that is not an object makes jsonObject throw
        // IllegalArgumentException instead.
        obj["user"]?.jsonObject ?: throw AuthException("Invalid /me response")
        // A missing "spaces" key gives an empty list (see parseSpaces), so a user with no spaces
        // still yields a valid MeResponse.
        val spaces = parseSpaces(obj["spaces"])
        val email = obj["user"]?.jsonObject?.get("email")?.jsonPrimitive?.contentOrNull
        return MeResponse(email, spaces)
    }

    /**
     * Posts a space action to the "spaces" function and returns the refreshed space list, the
     * active space id and, when the reply has one, the id of a created space. The id and name keys
     * are left out of the body when null, so the body for action "x" with no id or name is just
     * {"action":"x"}.
     */
    suspend fun spaceAction(
        auth: SupabaseAuthClient,
        session: AuthSession,
        action: String,
        id: String? = null,
        name: String? = null,
    ): SpaceActionResult {
        val payload = buildJsonObject {
            put("action", action)
            if (id != null) put("id", id)
            if (name != null) put("name", name)
        }
        val body = auth.callFunction("spaces", "POST", session.accessToken, payload.toString())
        val obj = json.parseToJsonElement(body).jsonObject
        // The body was parsed once above, so a reply that is not a JSON object fails there with a
        // serialization or argument exception before this error check can turn it into
        // AuthException.
        errorFrom(body)
        return parseSpaceActionResult(obj)
    }

    /**
     * Split out from spaceAction so a parsed reply can be turned into a result directly. createdId
     * is read from the nested space.id and is null whenever the reply has no "space" object.
     */
    internal fun parseSpaceActionResult(obj: JsonObject): SpaceActionResult {
        val createdId = obj["space"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
        return SpaceActionResult(
            spaces = parseSpaces(obj["spaces"]),
            activeSpaceId = obj["active_space_id"]?.jsonPrimitive?.contentOrNull,
            createdId = createdId,
        )
    }

    /**
     * Reads the notification list. The array may come under "threads" or "notifications", and
     * "threads" wins when both are present; a reply with neither yields an empty list instead of
     * an error. Each row takes a value from its first matching key and falls back to an empty
     * string, "participated" or 0.
     */
    suspend fun notifications(auth: SupabaseAuthClient, session: AuthSession): List<NotificationRow> {
        val body = auth.callFunction("notifications", "GET", session.accessToken)
        val obj = json.parseToJsonElement(body).jsonObject
        val arr = obj["threads"]?.jsonArray ?: obj["notifications"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val row = el.jsonObject
            // A row with no id is dropped silently instead of failing the whole list.
            val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // For example, a row with only "subject":"Hi" and "preview":"…" gets title "Hi" and
            // that preview as summary. encryptionVersion uses the strict int accessor, so a
            // present but non-integer value throws rather than falling back to 0.
            NotificationRow(
                id = id,
                title = row["title"]?.jsonPrimitive?.contentOrNull
                    ?: row["subject"]?.jsonPrimitive?.contentOrNull ?: "",
                summary = row["summary"]?.jsonPrimitive?.contentOrNull
                    ?: row["preview"]?.jsonPrimitive?.contentOrNull ?: "",
                attention = row["attention"]?.jsonPrimitive?.contentOrNull ?: "participated",
                personName = row["personName"]?.jsonPrimitive?.contentOrNull ?: "",
                encryptionVersion = row["encryptionVersion"]?.jsonPrimitive?.int
                    ?: row["encryption_version"]?.jsonPrimitive?.int ?: 0,
                encryptedPayload = asBase64String(
                    row["encryptedPayload"] ?: row["encrypted_payload"],
                ),
            )
        }
    }

    /**
     * Loads one page of the topic catalog with a GET to "topics". The query string comes from
     * TopicCatalogQuery.build and is prefixed with "?" here.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun topicCatalog(
        auth: SupabaseAuthClient,
        session: AuthSession,
        filter: String = "following",
        limit: Int = 20,
        offset: Int = 0,
        q: String = "",
    ): TopicCatalogApiPage {
        val query = TopicCatalogQuery.build(filter, limit, offset, q)
        val body = auth.callFunction("topics", "GET", session.accessToken, query = "?$query")
        val obj = json.parseToJsonElement(body).jsonObject
        // A reply with no "topics" array becomes an empty page with total 0 and hasMore false.
        val rows = obj["topics"]?.jsonArray ?: return TopicCatalogApiPage(emptyList(), 0, false)
        // total falls back to the number of raw rows, counted before rows without an id are
        // dropped. hasMore only accepts the text "true" or "false", whether sent as a JSON boolean
        // or a string, so a value such as "yes" counts as false.
        return TopicCatalogApiPage(
            topics = rows.mapNotNull { parseTopicRow(it.jsonObject) },
            total = obj["total"]?.jsonPrimitive?.int ?: rows.size,
            hasMore = obj["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        )
    }

    // ─── vertex-session: access token and Vertex project/location/model ───
    suspend fun vertexSession(auth: SupabaseAuthClient, session: AuthSession): VertexSession {
        // Posts an empty JSON object to get a short-lived token plus the Vertex project, location
        // and model the client should use.
        val body = auth.callFunction("vertex-session", "POST", session.accessToken, "{}")
        val obj = json.parseToJsonElement(body).jsonObject
        // The access token is the only required field. Without it the server's error text, or a
        // generic message, becomes the AuthException.
        val token = obj["accessToken"]?.jsonPrimitive?.contentOrNull ?: throw AuthException(
            obj["error"]?.jsonPrimitive?.contentOrNull ?: "vertex-session failed"
        )
        // expiresIn defaults to 600 and the three Vertex settings default to empty strings, so
        // callers must handle blank project, location or model values.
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
        // q is URL-encoded and only sent when it is not blank; filter, limit and offset go in as
        // they are. For example q="ann lee" with the defaults gives
        // "?filter=all&limit=50&offset=0&q=ann+lee".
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
        // The argument is trimmed first, so "  " counts as empty and fails with AuthException
        // before any network call. The trimmed value is URL-encoded as the id parameter.
        val id = idOrName.trim()
        if (id.isEmpty()) throw AuthException("id required")
        val body = auth.callFunction("people", "GET", session.accessToken, query = "?id=${URLEncoder.encode(id, "UTF-8")}")
        return parsePersonDetail(body)
    }

    // ─── ask: question with optional topic ids and cosine scores ───
    suspend fun ask(auth: SupabaseAuthClient, session: AuthSession, question: String, topicIds: List<String>? = null, cosines: Map<String, Double>? = null): AskResponse {
        // Reuses askFunction without client-side judging. The org.json reply is turned back into
        // text so parseAskResponse can read it with the kotlinx parser.
        val body = askFunction(auth, session, "ask", question, topicIds, cosines, clientJudge = false).toString()
        return parseAskResponse(body)
    }

    // ─── ask-retrieve: cards plus Slack names keyed by id ───
    suspend fun askRetrieve(auth: SupabaseAuthClient, session: AuthSession, question: String, topicIds: List<String>? = null, cosines: Map<String, Double>? = null, clientJudge: Boolean = true): AskRetrieveResult {
        // Unlike ask, this path opts into client-side judging by default and hands the raw cards
        // array to the caller without parsing it.
        val obj = askFunction(auth, session, "ask-retrieve", question, topicIds, cosines, clientJudge)
        // A reply without "cards" gives an empty JSONArray, so callers can always iterate the
        // result.
        val cards = obj.optJSONArray("cards") ?: JSONArray()
        // slackNames becomes a map from each key to its string value, with "" for values optString
        // cannot read. A missing object gives an empty map.
        val names = obj.optJSONObject("slackNames")
            ?.let { no -> no.keys().asSequence().associateWith { no.optString(it, "") } } ?: emptyMap()
        return AskRetrieveResult(cards, names)
    }

    // ─── billing: raw response body of the billing function ───
    suspend fun billing(auth: SupabaseAuthClient, session: AuthSession): String =
        auth.callFunction("billing", "GET", session.accessToken)

    /**
     * Asks the billing function for a redirect URL for the given action. The success, cancel and
     * return URLs are each sent only when not blank.
     */
    suspend fun billingAction(
        auth: SupabaseAuthClient,
        session: AuthSession,
        action: String,
        successUrl: String?,
        cancelUrl: String?,
        returnUrl: String?,
    ): String {
        val body = buildJsonObject {
            put("action", action)
            if (!successUrl.isNullOrBlank()) put("success_url", successUrl)
            if (!cancelUrl.isNullOrBlank()) put("cancel_url", cancelUrl)
            if (!returnUrl.isNullOrBlank()) put("return_url", returnUrl)
        }.toString()
        // This reply skips errorFrom. The "url" field is checked first, so a reply carrying both a
        // url and an error still returns the url.
        val raw = auth.callFunction("billing", "POST", session.accessToken, body)
        val root = json.parseToJsonElement(raw).jsonObject
        return root["url"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException(root["error"]?.jsonPrimitive?.contentOrNull ?: "Invalid /billing response")
    }

    /** Posts a question to the named function and returns its JSON reply. */
    private suspend fun askFunction(
        auth: SupabaseAuthClient,
        session: AuthSession,
        name: String,
        question: String,
        topicIds: List<String>?,
        cosines: Map<String, Double>?,
        clientJudge: Boolean,
    ): JSONObject {
        // The request body always has the question. client_judge is added only when true, and
        // topicIds and cosines only when non-empty, so a plain question sends {"question":"…"}.
        val body = buildJsonObject {
            put("question", question)
            // Opt this request into client-side judging.
            if (clientJudge) put("client_judge", true)
            if (!topicIds.isNullOrEmpty()) {
                putJsonArray("topicIds") { topicIds.forEach { id -> add(JsonPrimitive(id)) } }
            }
            // Client-computed cosines, keyed by id.
            if (!cosines.isNullOrEmpty()) {
                putJsonObject("cosines") {
                    // Each cosine becomes a numeric field keyed by its id, for example
                    // {"t1":0.82}.
                    cosines.entries.forEach { (id, c) -> put(id, c) }
                }
            }
        }.toString()
        // Parsed with org.json rather than the shared Json instance because askRetrieve hands
        // org.json types on to its callers.
        val raw = auth.callFunction(name, "POST", session.accessToken, body)
        val root = JSONObject(raw)
        // optString gives "" for a missing error, so only a present, non-empty error throws. On
        // success the whole root object is returned to the caller.
        if (root.optString("error", "").isNotEmpty()) throw AuthException(root.optString("error"))
        return root
    }

    /** Fetches a topic's detail row. */
    suspend fun topicDetail(
        auth: SupabaseAuthClient,
        session: AuthSession,
        topicId: String,
    ): TopicRow {
        // Topic detail is fetched with a POST action on the same "topics" function that serves the
        // catalog as a GET.
        val body = buildJsonObject { put("action", "detail"); put("topicId", topicId) }.toString()
        val raw = auth.callFunction("topics", "POST", session.accessToken, body)
        val root = json.parseToJsonElement(raw).jsonObject
        // A reply without a "topic" object throws with the server's error text, or with "topic not
        // found" when there is none.
        val topic = root["topic"]?.jsonObject
            ?: throw AuthException(root["error"]?.jsonPrimitive?.contentOrNull ?: "topic not found")
        // parseTopicRow returns null only when the row has no id, which becomes a separate
        // "invalid topic detail" failure.
        return parseTopicRow(topic) ?: throw AuthException("invalid topic detail")
    }

    /** Sets whether the user follows a topic, optionally with its revive-on-activity flag. */
    suspend fun topicFollow(
        auth: SupabaseAuthClient,
        session: AuthSession,
        topicId: String,
        following: Boolean,
        reviveOnActivity: Boolean? = null,
    ) {
        // following is always sent. reviveOnActivity is left out of the body when null, so a plain
        // follow or unfollow carries no revive flag.
        val body = buildJsonObject {
            put("action", "follow"); put("topicId", topicId); put("following", following)
            if (reviveOnActivity != null) put("reviveOnActivity", reviveOnActivity)
        }.toString()
        val raw = auth.callFunction("topics", "POST", session.accessToken, body)
        // Nothing is returned. The call succeeds unless the reply carries a non-empty error.
        errorFrom(raw)
    }

    /**
     * Claims the topic-history backfill lease. The checks run in a fixed order: a server error
     * first, then an "already_running" status, then a non-empty leaseId. So
     * {"status":"already_running"} throws the backfill message, and {"leaseId":""} throws the
     * missing-leaseId message.
     */
    suspend fun topicHistoryClaim(auth: SupabaseAuthClient, session: AuthSession): String {
        val raw = auth.callFunction("topic-history", "POST", session.accessToken, "{\"action\":\"claim\"}")
        val root = json.parseToJsonElement(raw).jsonObject
        val error = root["error"]?.jsonPrimitive?.contentOrNull
        if (!error.isNullOrEmpty()) throw AuthException(error)
        if (root["status"]?.jsonPrimitive?.contentOrNull == "already_running") {
            throw AuthException("Topic backfill already running")
        }
        return root["leaseId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
            ?: throw AuthException("topic-history claim missing leaseId")
    }

    /**
     * Releases a lease taken by topicHistoryClaim. The reply is never read.
     */
    suspend fun topicHistoryRelease(auth: SupabaseAuthClient, session: AuthSession, leaseId: String) {
        // runCatching discards every failure here, including network errors and AuthException, so
        // a caller never learns whether the release reached the server.
        runCatching {
            auth.callFunction("topic-history", "POST", session.accessToken, buildJsonObject { put("action", "release"); put("leaseId", leaseId) }.toString())
        }
    }

    // Heartbeat ping for a lease, POSTed to `topic-history`.
    // Best-effort — exceptions are swallowed.
    suspend fun topicHistoryHeartbeat(
        auth: SupabaseAuthClient,
        session: AuthSession,
        leaseId: String
    ) {
        runCatching {
            // The payload names the lease being kept alive; like release, the reply is ignored.
            val payload =
                buildJsonObject { put("action", "heartbeat"); put("leaseId", leaseId) }.toString()
            auth.callFunction(
                "topic-history",
                method = "POST",
                accessToken = session.accessToken,
                body = payload
            )
        }
    }

    // Topic merge / split edge functions.
    // The client just hands over which topics are involved.

    suspend fun topicMerge(
        auth: SupabaseAuthClient,
        session: AuthSession,
        keepId: String,
        dropId: String,
    ): TopicMergeResult {
        // Asks the server to merge dropId into keepId; the server does all the merging work.
        val payload = buildJsonObject { put("action", "merge"); put("keepId", keepId); put("dropId", dropId) }.toString()
        val body = auth.callFunction(
            "topics",
            method = "POST",
            accessToken = session.accessToken,
            body = payload,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        // A returned keepId is what marks success; any reply without it is treated as failure.
        val ok = obj["keepId"]?.jsonPrimitive?.contentOrNull
        if (ok != null) {
            // memberSummaries keeps only string-valued entries, since null entries are dropped.
            // priorTitle and priorSummary default to empty strings.
            return TopicMergeResult(
                keepId = ok,
                memberSummaries =
                    obj["memberSummaries"]?.jsonArray
                        ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                        ?: emptyList(),
                priorTitle = obj["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
                priorSummary = obj["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
        // The server's error text is used when present; otherwise the generic "merge failed".
        val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "merge failed"
        throw AuthException(err)
    }

    suspend fun topicSplit(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sourceId: String,
        threadIds: List<String>,
    ): TopicSplitResult {
        // This body is built with org.json, and the thread ids go in as a JSON array of strings in
        // the caller's order.
        val payload =
            JSONObject()
                .put("action", "split")
                .put("sourceId", sourceId)
                .put("threadIds", JSONArray(threadIds))
                .toString()
        val body = auth.callFunction(
            "topics",
            method = "POST",
            accessToken = session.accessToken,
            body = payload,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        // A returned newId marks success. sourceId falls back to the argument when the reply
        // leaves it out.
        val newId = obj["newId"]?.jsonPrimitive?.contentOrNull
        if (newId != null) {
            return TopicSplitResult(
                sourceId = obj["sourceId"]?.jsonPrimitive?.contentOrNull ?: sourceId,
                newId = newId,
                priorTitle = obj["priorTitle"]?.jsonPrimitive?.contentOrNull ?: "",
                priorSummary = obj["priorSummary"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        }
        // With no newId in the reply, the server's error or "split failed" is thrown.
        val err = obj["error"]?.jsonPrimitive?.contentOrNull ?: "split failed"
        throw AuthException(err)
    }

    suspend fun registerDevice(
        auth: SupabaseAuthClient,
        session: AuthSession,
        fingerprint: String,
        platform: String,
        deviceName: String?,
        publicKeyBase64: String,
    ): String {
        // Registers this device with its fingerprint, platform and public key. device_name is sent
        // only when non-empty.
        val payload = buildJsonObject {
            put("device_fingerprint", fingerprint); put("platform", platform); put("device_public_key", publicKeyBase64)
            if (!deviceName.isNullOrEmpty()) put("device_name", deviceName)
        }.toString()
        val body =
            auth.callFunction(
                "register-device",
                "POST",
                accessToken = session.accessToken,
                body = payload
            )
        val obj = json.parseToJsonElement(body).jsonObject
        // The server-assigned deviceId is required; without it the call fails even if the reply
        // carries no error.
        return obj["deviceId"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException("Invalid register-device response")
    }

    suspend fun registerPushToken(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceFingerprint: String,
        token: String,
        provider: String
    ) {
        // Ties a push token from the given provider to the device identified by its fingerprint.
        // Success is only the absence of an error in the reply.
        val payload = buildJsonObject {
            put("device_fingerprint", deviceFingerprint); put("token", token); put("provider", provider)
        }.toString()
        val body =
            auth.callFunction(
                "push-tokens",
                "POST",
                accessToken = session.accessToken,
                body = payload
            )
        errorFrom(body)
    }

    suspend fun listDevices(
        auth: SupabaseAuthClient,
        session: AuthSession
    ): List<RegisteredDevice> {
        // Reads the "list-devices" function. Unlike fetchRegisteredDevices, it does not check the
        // reply for an error, so an error reply simply yields whatever "devices" array it holds,
        // usually none.
        val body =
            auth.callFunction("list-devices", "GET", accessToken = session.accessToken)
        val arr =
            json.parseToJsonElement(body).jsonObject["devices"]?.jsonArray ?: return emptyList()
        return parseRegisteredDevices(arr)
    }

    // ── Device management ───────────────────────────────────────────────────

    /**
     * Fetches all devices registered for the given user.
     */
    suspend fun fetchRegisteredDevices(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): List<RegisteredDevice> {
        // Reads the "devices" function. The reply is parsed, checked for an error, and then passed
        // to the same row parser as listDevices.
        val body = auth.callFunction(
            name = "devices",
            method = "GET",
            accessToken = session.accessToken,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val rows = obj["devices"]?.jsonArray ?: return emptyList()
        return parseRegisteredDevices(rows)
    }

    /**
     * Parses device rows; rows missing a required field are skipped.
     */
    internal fun parseRegisteredDevices(rows: JsonArray): List<RegisteredDevice> =
        rows.mapNotNull { row ->
            val obj = row.jsonObject
            // The id, fingerprint, platform and public key are all required. Only device_name may
            // be absent and stays null, so a row missing its public key is dropped.
            val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val fingerprint = obj["device_fingerprint"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val platform = obj["platform"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val name = obj["device_name"]?.jsonPrimitive?.contentOrNull
            val publicKey = obj["device_public_key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            RegisteredDevice(id, fingerprint, platform, name, publicKey)
        }

    /**
     * Revokes a device on the server.
     */
    suspend fun revokeDevice(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceId: String,
    ) {
        // The body carries only the device id. Success is the absence of an error in the reply.
        val body = buildJsonObject { put("deviceId", deviceId) }.toString()
        val responseBody = auth.callFunction(
            name = "revoke-device",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        errorFrom(responseBody)
    }

    /**
     * Fetches all key packages pending delivery to the given device.
     * Returns an empty list if no packages are pending.
     */
    suspend fun fetchDeviceKeyPackages(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceId: String,
    ): List<DeviceKeyPackage> {
        val body = auth.callFunction(
            name = "device-key-packages",
            method = "GET",
            accessToken = session.accessToken,
            query = "device_id=$deviceId",
        )
        val obj = json.parseToJsonElement(body).jsonObject
        // A reply without a "packages" array, including an error reply, becomes an empty list,
        // because this call never checks the reply for an error.
        val packages = obj["packages"]?.jsonArray ?: return emptyList()
        return packages.mapNotNull { pkg ->
            val pkgObj = pkg.jsonObject
            // Each package needs an id and a wrapped payload, still base64 text. The source device
            // id is optional and stays null when absent.
            val id = pkgObj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val wrapped = pkgObj["wrapped_payload"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val src = pkgObj["source_device_id"]?.jsonPrimitive?.contentOrNull
            DeviceKeyPackage(id = id, wrappedPayloadBase64 = wrapped, sourceDeviceId = src)
        }
    }

    /**
     * Uploads a wrapped key package for a target device.
     */
    suspend fun uploadDeviceKeyPackage(
        auth: SupabaseAuthClient,
        session: AuthSession,
        targetDeviceId: String,
        sourceDeviceId: String,
        wrappedPayloadBase64: String,
    ) {
        // Posts one wrapped package addressed to targetDeviceId and labelled with the sending
        // device. The payload is passed through as the caller's base64 text.
        val body = buildJsonObject {
            put("target_device_id", targetDeviceId)
            put("source_device_id", sourceDeviceId)
            put("wrapped_payload", wrappedPayloadBase64)
        }.toString()
        val responseBody = auth.callFunction(
            name = "device-key-packages",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        errorFrom(responseBody)
    }

    // ── User key backup ─────────────────────────────────────────────────────

    /**
     * Fetches the cloud-backed private key backup for the given user.
     * Returns null when no complete backup is present.
     */
    suspend fun fetchUserKeyBackup(
        auth: SupabaseAuthClient,
        session: AuthSession,
    ): Triple<ByteArray, ByteArray, Int>? {
        // The result is a Triple of the wrapped key bytes, the salt bytes and the key version.
        val body = auth.callFunction(
            name = "user-key-backup",
            method = "GET",
            accessToken = session.accessToken,
        )
        val obj = json.parseToJsonElement(body).jsonObject
        // A missing backup object, wrapped_key or salt each gives null, so a partial backup reads
        // the same as no backup.
        val backup = obj["backup"]?.jsonObject ?: return null
        val wrappedB64 = backup["wrapped_key"]?.jsonPrimitive?.contentOrNull ?: return null
        val saltB64 = backup["salt"]?.jsonPrimitive?.contentOrNull ?: return null
        // Android Base64.decode throws IllegalArgumentException on malformed text; that failure
        // reaches the caller rather than giving null.
        val wrappedKey = Base64.decode(wrappedB64, Base64.DEFAULT)
        val salt = Base64.decode(saltB64, Base64.DEFAULT)
        // A backup without key_version is read as version 1, matching the upload default.
        val keyVersion = backup["key_version"]?.jsonPrimitive?.int ?: 1
        return Triple(wrappedKey, salt, keyVersion)
    }

    /**
     * Uploads the encrypted private key backup.
     */
    suspend fun uploadUserKeyBackup(
        auth: SupabaseAuthClient,
        session: AuthSession,
        wrappedBase64: String,
        saltBase64: String,
        keyVersion: Int = 1,
    ) {
        // The wrapped key and salt go up as the caller's base64 strings, together with the key
        // version. Success is only the absence of an error.
        val body = buildJsonObject {
            put("wrapped_key", wrappedBase64); put("salt", saltBase64); put("key_version", keyVersion)
        }.toString()
        val responseBody = auth.callFunction(
            name = "user-key-backup",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        errorFrom(responseBody)
    }

    // ── Multi-device index sync wake ─────────────────────────────────────────

    /**
     * Sends an index sync wake request for this device.
     * [ack] marks the pending wake as handled by this device.
     */
    suspend fun indexSyncWake(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceFingerprint: String,
        ack: Boolean = false,
    ): WakeStatus {
        // The wake request goes through the "topics" function as an action. ack is sent only when
        // true, so a plain request and an acknowledgement differ by that one field.
        val body = buildJsonObject {
            put("action", "index-sync-wake")
            put("deviceFingerprint", deviceFingerprint)
            if (ack) put("ack", true)
        }.toString()
        val responseBody = auth.callFunction(
            name = "topics",
            method = "POST",
            accessToken = session.accessToken,
            body = body,
        )
        val obj = json.parseToJsonElement(responseBody).jsonObject
        errorFrom(responseBody)
        // requestedAt stays null when the server reports no pending wake time; serverTime falls
        // back to an empty string.
        return WakeStatus(
            requestedAt = obj["requestedAt"]?.jsonPrimitive?.contentOrNull,
            serverTime = obj["serverTime"]?.jsonPrimitive?.contentOrNull ?: "",
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Sibling provision wake
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun siblingProvisionWake(
        auth: SupabaseAuthClient,
        session: AuthSession,
        deviceFingerprint: String,
        /** When true, adds `"ack":true` to the request. */
        ack: Boolean = false
    ): WakeStatus {
        // The body is hand-written. JsonPrimitive(deviceFingerprint) renders as a quoted, escaped
        // JSON string, so any fingerprint text fits. For example, fingerprint abc with ack true
        // gives {"action":"sibling-provision-wake","deviceFingerprint":"abc","ack":true}.
        val ackField = if (ack) ",\"ack\":true" else ""
        val body = """{"action":"sibling-provision-wake","deviceFingerprint":${JsonPrimitive(deviceFingerprint)}$ackField}"""
        val resp = auth.callFunction("topics", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        errorFrom(resp)
        // Parsed like indexSyncWake: requestedAt may be null and serverTime defaults to "".
        return WakeStatus(
            requestedAt = obj["requestedAt"]?.jsonPrimitive?.contentOrNull,
            serverTime = obj["serverTime"]?.jsonPrimitive?.contentOrNull ?: ""
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Index sync
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Pull one page of the calling user's topic index entries.
     *
     * Wire: POST /functions/v1/topics
     * Body: { action: "index-sync", limit, offset, since? }
     * Response: { entries: TopicIndexSyncEntry[], total, hasMore, latestUpdatedAt }
     *
     * Call repeatedly with increasing `offset` until `hasMore` is false.
     */
    suspend fun topicIndexSync(
        auth: SupabaseAuthClient,
        session: AuthSession,
        limit: Int = 100,
        offset: Int = 0,
        /** Sent as `since` when non-null and non-empty. */
        since: String? = null
    ): TopicIndexSyncPage {
        // since is added only when non-null and non-empty, and is quoted through JsonPrimitive.
        val sinceField = since?.takeIf { it.isNotEmpty() }?.let { ",\"since\":${JsonPrimitive(it)}" } ?: ""
        // With the defaults and no since, the body is
        // {"action":"index-sync","limit":100,"offset":0}. With since "X", ,"since":"X" is added
        // before the closing brace.
        val body = """{"action":"index-sync","limit":$limit,"offset":$offset$sinceField}"""
        val resp = auth.callFunction("topics", "POST", session.accessToken, body)
        val obj = json.parseToJsonElement(resp).jsonObject
        errorFrom(resp)
        // A missing entries array reads as empty. Entries without a topicId or with an empty
        // embedding are dropped by parseIndexEntry.
        val entriesArr = obj["entries"]?.jsonArray ?: JsonArray(emptyList())
        val entries = entriesArr.mapNotNull { parseIndexEntry(it) }
        // total falls back to the count of entries kept after filtering, not the raw array size.
        val total = obj["total"]?.jsonPrimitive?.int ?: entries.size
        val hasMore = obj["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        // latestUpdatedAt is passed through as the server's text; null when absent.
        val latestUpdatedAt = obj["latestUpdatedAt"]?.jsonPrimitive?.contentOrNull
        return TopicIndexSyncPage(
            entries = entries,
            total = total,
            hasMore = hasMore,
            latestUpdatedAt = latestUpdatedAt
        )
    }

    /**
     * An entry needs a topicId and a non-empty embedding. Each embedding element is read with the
     * strict double accessor, so one non-numeric element throws instead of skipping the entry.
     */
    private fun parseIndexEntry(el: JsonElement): TopicIndexSyncEntry? {
        val obj = el.jsonObject
        val topicId = obj["topicId"]?.jsonPrimitive?.contentOrNull ?: return null
        val embeddingArr = obj["embedding"]?.jsonArray ?: return null
        val embedding = embeddingArr.map { it.jsonPrimitive.double }
        if (embedding.isEmpty()) return null
        // modelId falls back to VertexClient.EMBED_MODEL when the server omits it. title, summary
        // and updatedAt fall back to empty strings.
        return TopicIndexSyncEntry(
            topicId = topicId,
            title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
            summary = obj["summary"]?.jsonPrimitive?.contentOrNull ?: "",
            embedding = embedding,
            summaryHash = obj["summaryHash"]?.jsonPrimitive?.contentOrNull,
            modelId = obj["modelId"]?.jsonPrimitive?.contentOrNull ?: VertexClient.EMBED_MODEL,
            entityKeys = obj["entityKeys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            updatedAt = obj["updatedAt"]?.jsonPrimitive?.contentOrNull ?: ""
        )
    }

    /**
     * Every link row is kept, with none skipped. url may be null; the label takes the first of
     * place_label, placeLabel, channel_name or channelName, and the preview takes preview or else
     * text.
     */
    private fun parseTopicSourceLinks(el: JsonElement?): List<TopicSourceLinkRow> {
        val arr = el?.jsonArray ?: return emptyList()
        return arr.map { e ->
            val obj = e.jsonObject
            TopicSourceLinkRow(
                url = obj["url"]?.jsonPrimitive?.contentOrNull,
                placeLabel = obj["place_label"]?.jsonPrimitive?.contentOrNull
                    ?: obj["placeLabel"]?.jsonPrimitive?.contentOrNull
                    ?: obj["channel_name"]?.jsonPrimitive?.contentOrNull
                    ?: obj["channelName"]?.jsonPrimitive?.contentOrNull
                    ?: "",
                place = obj["place"]?.jsonPrimitive?.contentOrNull ?: "",
                preview = obj["preview"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: ""
            )
        }
    }

    /**
     * Only the id is required; every other field has a default. This makes the parser usable for
     * both catalog rows and detail replies, which carry different subsets of keys.
     */
    private fun parseTopicRow(row: JsonObject): TopicRow? {
        val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val title = row["title"]?.jsonPrimitive?.contentOrNull ?: ""
        val summary = row["summary"]?.jsonPrimitive?.contentOrNull ?: ""
        val attention = row["attention"]?.jsonPrimitive?.contentOrNull ?: "participated"
        // following and reviveOnActivity default to true when absent or not a strict true or false
        // value, so a catalog row without these flags reads as followed.
        val following = row["following"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true
        val reviveOnActivity = row["reviveOnActivity"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true

        // Null entries in the key array are dropped.
        val entityKeys = row["entityKeys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        // People entries may be plain names or person objects.
        val peopleNames = row["people"]?.jsonArray?.mapNotNull {
            (it as? JsonPrimitive)?.contentOrNull
                ?: it.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull
                ?: it.jsonObject["displayName"]?.jsonPrimitive?.contentOrNull
                ?: it.jsonObject["name"]?.jsonPrimitive?.contentOrNull
        } ?: emptyList()
        // peopleDetail keeps only object entries with a non-blank name. Plain-string people appear
        // in peopleNames but not here. Involvement and relation default to "—", and lastAt to an
        // empty string.
        val peopleDetail = row["people"]?.jsonArray?.mapNotNull { el ->
            val p = el as? JsonObject ?: return@mapNotNull null
            val name = p["display_name"]?.jsonPrimitive?.contentOrNull
                ?: p["displayName"]?.jsonPrimitive?.contentOrNull
                ?: p["name"]?.jsonPrimitive?.contentOrNull
                ?: return@mapNotNull null
            if (name.isBlank()) return@mapNotNull null
            val involvement = p["involvement"]?.jsonPrimitive?.contentOrNull ?: "—"
            val relation = p["relation"]?.jsonPrimitive?.contentOrNull ?: "—"
            val lastAt = p["last_at"]?.jsonPrimitive?.contentOrNull
                ?: p["lastAt"]?.jsonPrimitive?.contentOrNull
                ?: ""
            TopicPersonRow(name = name, involvement = involvement, relation = relation, lastAt = lastAt)
        } ?: emptyList()

        // The place names come from the top-level sourceLinks array, using the label rules of
        // sourcePlacesFromRow.
        val sourcePlaces = sourcePlacesFromRow(row)
        // The camelCase key is tried first. blocked_by is only read when blockedBy is absent.
        val blockedBy = row["blockedBy"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: row["blocked_by"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: emptyList()
        val blocking = row["blocking"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        // A thread needs an id. Inside it, a statement needs a "what", while who defaults to
        // "unknown" and when to "".
        val threads = row["threads"]?.jsonArray?.mapNotNull { el ->
            val th = el.jsonObject
            val tid = th["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val threadStatements = th["statements"]?.jsonArray?.mapNotNull { stmtEl ->
                val s = stmtEl.jsonObject
                val what = s["what"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val who = s["who"]?.jsonPrimitive?.contentOrNull ?: "unknown"
                val kind = s["kind"]?.jsonPrimitive?.contentOrNull
                val `when` = s["when"]?.jsonPrimitive?.contentOrNull ?: ""
                TopicStatementRow(who, what, kind, `when`)
            } ?: emptyList()
            TopicThreadRow(
                id = tid,
                title = th["title"]?.jsonPrimitive?.contentOrNull ?: "",
                summary = th["summary"]?.jsonPrimitive?.contentOrNull ?: "",
                platform = th["platform"]?.jsonPrimitive?.contentOrNull ?: "",
                lastActivity = th["lastActivity"]?.jsonPrimitive?.contentOrNull ?: "",
                statements = threadStatements,
                sourceLinks = parseTopicSourceLinks(th["sourceLinks"]),
            )
        } ?: emptyList()
        val sourceLinks = parseTopicSourceLinks(row["sourceLinks"])
        // sourceLinkCount prefers the server's count, which can exceed the links actually sent;
        // otherwise it is the number of parsed links.
        val sourceLinkCount = row["sourceLinkCount"]?.jsonPrimitive?.int ?: sourceLinks.size
        val encryptionVersion = row["encryptionVersion"]?.jsonPrimitive?.int
            ?: row["encryption_version"]?.jsonPrimitive?.int
            ?: 0
        // The payload may arrive in several bytea shapes; asBase64String normalises them to one
        // base64 string or null.
        val encryptedPayload = asBase64String(row["encryptedPayload"] ?: row["encrypted_payload"])
        // Top-level statements follow the same rules as thread statements: rows without "what" are
        // dropped.
        val statements = row["statements"]?.jsonArray?.mapNotNull { el ->
            val s = el.jsonObject
            val what = s["what"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            TopicStatementRow(
                who = s["who"]?.jsonPrimitive?.contentOrNull ?: "unknown",
                what = what,
                kind = s["kind"]?.jsonPrimitive?.contentOrNull,
                whenText = s["when"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } ?: emptyList()
        val lastActivity = row["lastActivity"]?.jsonPrimitive?.contentOrNull ?: ""

        return TopicRow(
            id = id,
            title = title,
            summary = summary,
            attention = attention,
            following = following,
            reviveOnActivity = reviveOnActivity,
            entityKeys = entityKeys,
            people = peopleNames,
            sourcePlaces = sourcePlaces,
            blockedBy = blockedBy,
            blocking = blocking,
            sourceLinkCount = sourceLinkCount,
            sourceLinks = sourceLinks,
            threads = threads,
            peopleDetail = peopleDetail,
            encryptionVersion = encryptionVersion,
            encryptedPayload = encryptedPayload,
            statements = statements,
            lastActivity = lastActivity,
        )
    }

    /**
     * Builds the list of place names from the sourceLinks array. Only place_label and placeLabel
     * count as a label here, not the channel-name keys parseTopicSourceLinks also accepts. For
     * example {"place_label":"","place":"C1"} gives "C1", and a row with neither label nor place
     * is dropped.
     */
    private fun sourcePlacesFromRow(row: JsonObject): List<String> {
        val arr =
            row["sourceLinks"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.jsonObject
            val label = o["place_label"]?.jsonPrimitive?.contentOrNull
                ?: o["placeLabel"]?.jsonPrimitive?.contentOrNull
            // An empty label falls back to the raw place value
            if (!label.isNullOrEmpty()) label else o["place"]?.jsonPrimitive?.contentOrNull
        }
    }

    /**
     * A null element gives an empty list. Spaces without an id are dropped, and a space with no
     * name shows its id as the name.
     */
    private fun parseSpaces(el: JsonElement?): List<SpaceInfo> {
        if (el == null) return emptyList()
        return el.jsonArray.mapNotNull { row ->
            val o = row.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            SpaceInfo(
                id = id,
                name = o["name"]?.jsonPrimitive?.contentOrNull ?: id,
            )
        }
    }

    /**
     * Unlike the topic catalog, total defaults to 0 rather than to the row count when the server
     * leaves it out.
     */
    private fun parsePeopleCatalog(body: String): PeopleCatalogApiPage {
        val root = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val arr = root["people"]?.jsonArray ?: JsonArray(emptyList())
        return PeopleCatalogApiPage(
            people = arr.mapNotNull { parsePersonCatalogRow(it.jsonObject) },
            total = root["total"]?.jsonPrimitive?.int ?: 0,
            hasMore = root["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        )
    }

    /**
     * displayName is the only required field. The counts default to 0, and personId and
     * lastInteraction may stay null.
     */
    private fun parsePersonCatalogRow(o: JsonObject): PersonCatalogRow? {
        val displayName = o["displayName"]?.jsonPrimitive?.contentOrNull ?: return null
        return PersonCatalogRow(
            displayName = displayName,
            personId = o["personId"]?.jsonPrimitive?.contentOrNull,
            needsMeCount = o["needsMeCount"]?.jsonPrimitive?.int ?: 0,
            blockingMeCount = o["blockingMeCount"]?.jsonPrimitive?.int ?: 0,
            participatedCount = o["participatedCount"]?.jsonPrimitive?.int ?: 0,
            topicCount = o["topicCount"]?.jsonPrimitive?.int ?: 0,
            lastInteraction = o["lastInteraction"]?.jsonPrimitive?.contentOrNull,
            platforms = o["platforms"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList(),
        )
    }

    /**
     * The reply must carry a "person" object. A missing "topics" object reads as four empty
     * buckets, and missing stats give zero counts.
     */
    @Throws(AuthException::class)
    private fun parsePersonDetail(body: String): PersonDetailResponse {
        val root = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        val person = root["person"]?.jsonObject ?: throw AuthException("person not found")
        val topicsBuckets = root["topics"]?.jsonObject ?: JsonObject(emptyMap())
        val statsObj = person["stats"]?.jsonObject
        val summary = PersonSummary(
            id = person["id"]?.jsonPrimitive?.contentOrNull,
            displayName = person["displayName"]?.jsonPrimitive?.contentOrNull ?: "",
            avatarUrl = person["avatarUrl"]?.jsonPrimitive?.contentOrNull,
            stats = PersonStats(
                topicCount = statsObj?.get("topicCount")?.jsonPrimitive?.int ?: 0,
                needsMeCount = statsObj?.get("needsMeCount")?.jsonPrimitive?.int ?: 0,
                blockingMeCount = statsObj?.get("blockingMeCount")?.jsonPrimitive?.int ?: 0,
                lastInteraction = statsObj?.get("lastInteraction")?.jsonPrimitive?.contentOrNull,
            ),
        )
        // The four buckets are read from fixed keys; any other key under topics is ignored.
        return PersonDetailResponse(
            person = summary,
            topics = PersonTopicsBucket(
                needsMe = parsePersonTopicRows(topicsBuckets["needsMe"]),
                blockingMe = parsePersonTopicRows(topicsBuckets["blockingMe"]),
                participated = parsePersonTopicRows(topicsBuckets["participated"]),
                unfollowed = parsePersonTopicRows(topicsBuckets["unfollowed"]),
            ),
        )
    }

    /**
     * Rows without an id are dropped. Encrypted fields use the same camelCase or snake_case
     * fallback as topic rows.
     */
    private fun parsePersonTopicRows(el: JsonElement?): List<PersonTopicRow> {
        if (el == null) return emptyList()
        return el.jsonArray.mapNotNull { row ->
            val o = row.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            PersonTopicRow(
                id = id,
                title = o["title"]?.jsonPrimitive?.contentOrNull ?: "",
                summary = o["summary"]?.jsonPrimitive?.contentOrNull,
                personRelation = o["personRelation"]?.jsonPrimitive?.contentOrNull ?: "",
                involvement = o["involvement"]?.jsonPrimitive?.contentOrNull ?: "",
                lastActivity = o["lastActivity"]?.jsonPrimitive?.contentOrNull ?: "",
                encryptionVersion = o["encryptionVersion"]?.jsonPrimitive?.int
                    ?: o["encryption_version"]?.jsonPrimitive?.int
                    ?: 0,
                encryptedPayload = asBase64String(o["encryptedPayload"] ?: o["encrypted_payload"]),
            )
        }
    }

    /** Parse the ask reply body into topics, citations, the "none" flag and the answer text. */
    private fun parseAskResponse(body: String): AskResponse {
        // The error check runs after parsing, so the body must be a JSON object even on failure.
        val obj = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        // Topic rows without an id are skipped.
        val topics = obj["topics"]?.jsonArray?.mapNotNull { el ->
            val row = el.jsonObject
            val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            AskTopicSummary(
                id,
                row["title"]?.jsonPrimitive?.contentOrNull ?: "",
                row["summary"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } ?: emptyList()
        // Citation fields are all nullable, so no citation row is dropped, even an empty object.
        val citations = obj["citations"]?.jsonArray?.mapNotNull { el ->
            val row = el.jsonObject
            AskCitationRow(
                row["topicId"]?.jsonPrimitive?.contentOrNull,
                row["quote"]?.jsonPrimitive?.contentOrNull,
                row["who"]?.jsonPrimitive?.contentOrNull,
                row["when"]?.jsonPrimitive?.contentOrNull,
            )
        } ?: emptyList()
        // none counts as true only for a strict "true" value and otherwise defaults to false.
        // answer stays null when absent.
        val none = obj["none"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        val answer = obj["answer"]?.jsonPrimitive?.contentOrNull
        return AskResponse(none, answer, topics, citations)
    }

    /** Recover a Base64 string from a bytea field that may arrive as a string,
     *  an int array of bytes, or an object keyed by byte index. */
    private fun asBase64String(el: JsonElement?): String? {
        // A missing key and an explicit JSON null both give null.
        if (el == null || el is JsonNull) return null
        // String form: strip whitespace, since Base64 may be line-wrapped.
        if (el is JsonPrimitive && el.isString) {
            // An all-whitespace or empty string gives null rather than "".
            val s = el.content.replace(Regex("\\s"), "")
            return s.ifEmpty { null }
        }
        // Int array of bytes.
        if (el is JsonArray && el.isNotEmpty()) {
            // Every element must be an integer. If any is not, for example [65,"x"], the whole
            // field gives null rather than a partial byte string.
            val ints = el.mapNotNull { it.jsonPrimitive.intOrNull }
            if (ints.size != el.size) return null
            // toByte keeps the low eight bits, so 200 becomes -56 and 300 becomes 44.
            val raw = ints.map { it.toByte() }.toByteArray()
            // Attempt 1 — the bytes are already a Base64 string in ASCII: pass it through.
            val utf8 = String(raw, Charsets.UTF_8).replace(Regex("\\s"), "")
            // For example [65,66,67] decodes to "ABC", which matches this pattern and is returned
            // unchanged. URL-safe "-" and "_" are also accepted, so any run of bytes that spells
            // such text is treated as already encoded.
            if (Regex("^[A-Za-z0-9+/_-]+=*$").matches(utf8)) return utf8
            // Attempt 2 — opaque bytes: encode them as standard Base64 without line wraps.
            return Base64.encodeToString(raw, Base64.NO_WRAP)
        }
        // …or a {"0":123,"1":34,…} JSON map; converted to an array when the keys run 0..n-1.
        if (el is JsonObject && el.isNotEmpty()) {
            // Every key must parse as an integer. Once sorted, the keys must start at 0 and end at
            // size-1, so {"1":66,"0":65} becomes [65,66], while {"0":65,"2":67} falls through and
            // gives null.
            if (el.keys.all { it.toIntOrNull() != null }) {
                val keys = el.keys.mapNotNull { it.toIntOrNull() }.sorted()
                if (keys.firstOrNull() == 0 && keys.last() == keys.size - 1) {
                    // The ordered values are rebuilt as an array and run through the array branch
                    // above.
                    return asBase64String(JsonArray(keys.map { el.getValue(it.toString()) }))
                }
            }
        }
        // Any other shape, including empty arrays, empty objects and numbers, gives null.
        return null
    }

    /** Throw an [AuthException] carrying the body's "error" message, if it has one. */
    private fun errorFrom(text: String) {
        // The body is parsed again on each call. Only a non-empty error counts, so "error":""
        // passes. An error given as a number is read as its text, while an error object makes
        // jsonPrimitive throw IllegalArgumentException.
        val err = json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull
        if (!err.isNullOrEmpty()) throw AuthException(err)
    }

    /**
     * Start an OAuth provider connect (e.g. "github"). oauth-start builds the
     * provider authorize URL and returns it; the optional client redirect is
     * only sent when it is not blank.
     */
    @Throws(AuthException::class)
    suspend fun oauthStart(auth: SupabaseAuthClient, session: AuthSession, platform: String, clientRedirect: String? = null): String {
        // platform is always sent; client_redirect only when not blank.
        val body = buildJsonObject {
            put("platform", platform)
            if (!clientRedirect.isNullOrBlank()) put("client_redirect", clientRedirect)
        }.toString()
        val text = auth.callFunction("oauth-start", "POST", session.accessToken, body)
        // The error check comes before the url lookup, so a server error wins over a missing url.
        val obj = json.parseToJsonElement(text).jsonObject
        errorFrom(text)
        return obj["url"]?.jsonPrimitive?.contentOrNull
            ?: throw AuthException("oauth-start did not return a connect URL")
    }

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
        // installation_id is sent only when not blank; platform, code and state are always sent.
        val payload = buildJsonObject {
            put("platform", platform)
            put("code", code)
            put("state", state)
            if (!installationId.isNullOrBlank()) put("installation_id", installationId)
        }
        val body = auth.callFunction("oauth-finish", "POST", session.accessToken, payload.toString())
        val element = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        // Tokens are kept only when clientTokens holds a non-null accessToken. Because takeIf has
        // already checked it, the !! in the builder cannot fail.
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
            team = element["team"]?.jsonPrimitive?.contentOrNull,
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
        // Sends the stored refresh token and returns a new access token, plus a new refresh token
        // and expiry when the server sends them.
        val payload = buildJsonObject {
            put("platform", platform)
            put("refreshToken", refreshToken)
        }
        val body = auth.callFunction(
            "oauth-refresh", "POST", session.accessToken, payload.toString()
        )
        val element = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        // A reply without accessToken throws, even when it carries no error.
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
        // This read does not check the reply for an error; an error reply usually has no
        // integrations array and so gives an empty list.
        val body = auth.callFunction("integrations", "GET", session.accessToken)
        val root = json.parseToJsonElement(body).jsonObject
        val rows = root["integrations"]?.jsonArray ?: return emptyList()

        return rows.mapNotNull { element ->
            val row = element.jsonObject
            val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Each provider section falls back on its own: absent Jira, GitHub or Slack arrays
            // give empty lists, and an absent googleSync gives GoogleSyncSources.DEFAULT.
            RemoteIntegrationRow(
                id = id,
                teamName = row["teamName"]?.jsonPrimitive?.contentOrNull,
                jiraSite = row["jiraSite"]?.jsonPrimitive?.contentOrNull,
                jiraProjects = parseJiraProjects(row["jiraProjects"]?.jsonArray),
                githubRepos = parseGithubRepos(row["githubRepos"]?.jsonArray),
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
        // Channels are sent in the caller's order, each with id, name and kind. This is the same
        // shape parseSlackChannels reads back.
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

    // ── Ship GitHub repos to the backend ────────────────────────────────
    suspend fun saveGithubRepos(auth: SupabaseAuthClient, session: AuthSession, repos: List<GithubAPIClient.RepoRef>) {
        // Repos are sent with full_name and private. id is included only when it parses as an Int,
        // so "12345" goes up as the number 12345. A non-numeric id, such as the full-name fallback
        // from parseGithubRepos, or one beyond Int range, is left out.
        val body = buildJsonObject {
            put("action", "save_github_repos")
            putJsonArray("repos") {
                repos.forEach { r ->
                    add(buildJsonObject {
                        r.id.toIntOrNull()?.let { put("id", it) }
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
        // Each project is sent with its id, key and name as strings, in the caller's order.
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
    suspend fun saveGoogleSync(auth: SupabaseAuthClient, session: AuthSession, sources: GoogleSyncSources) {
        // All six toggles are always sent together under "sources", so a save replaces the full
        // set, not just the changed ones.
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
        // Only host, port, tls, username and email go into this payload; no secret is sent here.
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
        // The ciphertext is base64-encoded without line wraps. Scopes are kept in order, and
        // tokenExpiresAt is left out when null.
        val body = buildJsonObject {
            put("platform", platform)
            put("accessTokenEncrypted", Base64.encodeToString(accessTokenEncrypted, Base64.NO_WRAP))
            put("encryptionVersion", encryptionVersion)
            putJsonArray("scopes") { scopes.forEach { add(JsonPrimitive(it)) } }
            // Null metadata values are skipped here; the rest go through putMetadataValue.
            putJsonObject("metadata") { metadata.forEach { (k, v) -> if (v != null) putMetadataValue(k, v) } }
            tokenExpiresAt?.let { put("tokenExpiresAt", it) }
        }.toString()
        errorFrom(auth.callFunction("credentials", "POST", session.accessToken, body))
    }

    /** Disconnect an integration server-side. */
    suspend fun disconnectIntegration(auth: SupabaseAuthClient, session: AuthSession, platform: String) {
        // The body holds only the action and the platform to disconnect.
        val body = buildJsonObject { put("action", "disconnect"); put("platform", platform) }.toString()
        val resp = auth.callFunction("integrations", "POST", session.accessToken, body)
        errorFrom(resp)
    }

    suspend fun fetchMeetingSession(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sessionId: String,
    ): List<MeetingCard> {
        // The session id is URL-encoded as UTF-8 before it goes into the query.
        val body = auth.callFunction(
            name = "meeting-session",
            method = "GET",
            accessToken = session.accessToken,
            query = "session_id=" + URLEncoder.encode(sessionId, Charsets.UTF_8.name()),
        )
        val root = json.parseToJsonElement(body).jsonObject
        errorFrom(body)
        // The cards array, or null when absent, is handed to MeetingSessionService.parseCards.
        return MeetingSessionService.parseCards(root["cards"]?.jsonArray)
    }

    suspend fun publishMeetingSession(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sessionId: String,
        cards: List<MeetingCard>,
    ) {
        // Cards are serialised with MeetingSessionService.cardJson, in list order.
        val payload = buildJsonObject {
            put("action", "publish")
            put("session_id", sessionId)
            putJsonArray("cards") {
                cards.forEach { card ->
                    add(MeetingSessionService.cardJson(card))
                }
            }
        }
        val body = auth.callFunction(
            name = "meeting-session",
            method = "POST",
            accessToken = session.accessToken,
            body = payload.toString(),
        )
        errorFrom(body)
    }

    suspend fun clearMeetingSession(
        auth: SupabaseAuthClient,
        session: AuthSession,
        sessionId: String,
    ) {
        // The clear action carries only the session id; success is the absence of an error.
        val payload = buildJsonObject {
            put("action", "clear")
            put("session_id", sessionId)
        }
        val body = auth.callFunction(
            name = "meeting-session",
            method = "POST",
            accessToken = session.accessToken,
            body = payload.toString(),
        )
        errorFrom(body)
    }

    /**
     * Entries may be bare id strings or objects. The result keeps first-seen order, with
     * duplicates removed by trimmed id, and the first occurrence wins. For example ["C1","D9","
     * C1"] gives C1 as a "channel" and D9 as an "im".
     */
    private fun parseSlackChannels(arr: JsonArray?): List<SlackChannelPick> {
        if (arr == null) return emptyList()
        val out = ArrayList<SlackChannelPick>()
        val seen = LinkedHashSet<String>()
        for (el in arr) {
            when {
                el is JsonPrimitive && el.isString -> {
                    val id = el.content.trim()
                    if (id.isNotEmpty() && seen.add(id)) {
                        // A bare string uses its id as the display name. The kind is inferred: ids
                        // starting with "D" are "im", and all others are "channel".
                        out.add(SlackChannelPick(id, id, if (id.startsWith("D")) "im" else "channel"))
                    }
                }
                else -> {
                    val row = el.jsonObject
                    val id = row["id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                    // Empty ids and repeated ids are skipped. seen.add returns false on a repeat.
                    if (id.isEmpty() || !seen.add(id)) continue
                    val name = row["name"]?.jsonPrimitive?.contentOrNull?.trim()
                        ?.takeIf { it.isNotEmpty() } ?: id
                    // An explicit non-blank kind wins over the prefix rule.
                    val kind = row["kind"]?.jsonPrimitive?.contentOrNull?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: if (id.startsWith("D")) "im" else "channel"
                    out.add(SlackChannelPick(id, name, kind))
                }
            }
        }
        return out
    }

    /**
     * Repos are not de-duplicated. A bare string becomes a public repo whose id and full name are
     * both that string.
     */
    private fun parseGithubRepos(arr: JsonArray?): List<GithubAPIClient.RepoRef> {
        if (arr == null) return emptyList()
        val out = ArrayList<GithubAPIClient.RepoRef>()
        for (el in arr) {
            when {
                el is JsonPrimitive && el.isString -> {
                    val name = el.content.trim()
                    if (name.isNotEmpty()) out.add(GithubAPIClient.RepoRef(name, name, false))
                }
                else -> {
                    val row = el.jsonObject
                    // full_name is preferred over fullName, and empty values count as absent. An
                    // object with neither is skipped.
                    val full = row["full_name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                        ?: row["fullName"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                    if (full.isNullOrEmpty()) continue
                    // Without an id, the full name stands in. saveGithubRepos then leaves that id
                    // out because it is not numeric.
                    val id = row["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: full
                    val priv = row["private"]?.jsonPrimitive?.booleanOrNull
                        ?: row["isPrivate"]?.jsonPrimitive?.booleanOrNull
                        ?: false
                    out.add(GithubAPIClient.RepoRef(id, full, priv))
                }
            }
        }
        return out
    }

    // Entries whose value converts to null are left out.
    private fun jsonObjectToMap(obj: JsonObject): Map<String, Any> {
        // Insertion order is kept, so the map lists keys in the same order as the JSON object.
        val out = LinkedHashMap<String, Any>(obj.size)
        for ((key, value) in obj) {
            val any = jsonElementToAny(value) ?: continue
            out[key] = any
        }
        return out
    }

    /**
     * Primitive checks run in a fixed order: string, then boolean, then Int, then raw text. So "5"
     * stays the string "5", 5 becomes Int 5, and 1.5 or a number beyond Int range becomes its
     * text. Nulls inside arrays are dropped.
     */
    private fun jsonElementToAny(el: JsonElement): Any? {
        return when (el) {
            is JsonNull -> null
            is JsonPrimitive -> when {
                el.isString -> el.content
                el.booleanOrNull != null -> el.booleanOrNull
                el.intOrNull != null -> el.intOrNull
                else -> el.content
            }
            is JsonArray -> el.mapNotNull { jsonElementToAny(it) }
            is JsonObject -> jsonObjectToMap(el)
        }
    }

    /**
     * key is required and must be non-empty. For example {"key":"AB"} gives id "AB" and name "AB".
     */
    private fun parseJiraProjects(arr: JsonArray?): List<JiraAPIClient.JiraProjectRef> {
        if (arr == null) return emptyList()
        return arr.mapNotNull {
            val o = it.jsonObject
            val key = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            if (key.isEmpty()) return@mapNotNull null
            // Missing or empty id / name fall back to the project key
            val id = o["id"]?.jsonPrimitive?.contentOrNull?.takeIf { k -> k.isNotEmpty() } ?: key
            val name = o["name"]?.jsonPrimitive?.contentOrNull?.takeIf { n -> n.isNotEmpty() } ?: key
            JiraAPIClient.JiraProjectRef(id, key, name)
        }
    }

    /**
     * An absent object gives DEFAULT. Each value must be a primitive, since a nested object or
     * array makes jsonPrimitive throw.
     */
    private fun parseGoogleSync(obj: JsonObject?): GoogleSyncSources {
        if (obj == null) return GoogleSyncSources.DEFAULT
        // Each value is kept as a Boolean, an Int or its string content, in that order of preference
        val map = obj.mapValues { (_, v) ->
            val p = v.jsonPrimitive
            // booleanOrNull reads the text, so both true and "true" become Boolean true. 1 becomes
            // Int 1, and JSON null becomes a null map value.
            when {
                p.booleanOrNull != null -> p.booleanOrNull
                p.intOrNull != null -> p.intOrNull
                else -> p.contentOrNull
            }
        }
        return GoogleSyncSources.fromMap(map)
    }

    /**
     * Used by uploadCredential for each non-null metadata value. Maps are converted recursively,
     * and other unknown types are written as their toString text.
     */
    private fun JsonObjectBuilder.putMetadataValue(key: String, v: Any) {
        when (v) {
            is Map<*, *> -> put(key, metadataMapToJsonObject(v))
            is List<*> ->
                putJsonArray(key) {
                    // Inside lists, a null item becomes the empty string rather than being
                    // dropped, so list length is kept.
                    v.forEach { item ->
                        when (item) {
                            is Map<*, *> -> add(metadataMapToJsonObject(item))
                            is String -> add(JsonPrimitive(item))
                            is Number -> add(JsonPrimitive(item))
                            is Boolean -> add(JsonPrimitive(item))
                            else -> add(JsonPrimitive(item?.toString() ?: ""))
                        }
                    }
                }
            is String -> put(key, v)
            is Number -> put(key, v)
            is Boolean -> put(key, v)
            else -> put(key, v.toString())
        }
    }

    /** Entries with a null key or a null value are skipped. */
    private fun metadataMapToJsonObject(raw: Map<*, *>): JsonObject =
        buildJsonObject {
            // Keys are converted to text, so key 1 becomes "1". A null key or a null value drops
            // the entry, while null list items still become "".
            raw.forEach { (kAny, v) ->
                val k = kAny?.toString() ?: return@forEach
                when (v) {
                    null -> {}
                    is String -> put(k, v)
                    is Number -> put(k, v)
                    is Boolean -> put(k, v)
                    is Map<*, *> -> put(k, metadataMapToJsonObject(v))
                    is List<*> ->
                        putJsonArray(k) {
                            v.forEach { item ->
                                when (item) {
                                    is Map<*, *> -> add(metadataMapToJsonObject(item))
                                    is String -> add(JsonPrimitive(item))
                                    is Number -> add(JsonPrimitive(item))
                                    is Boolean -> add(JsonPrimitive(item))
                                    else -> add(JsonPrimitive(item?.toString() ?: ""))
                                }
                            }
                        }
                    else -> put(k, v.toString())
                }
            }
        }

    /**
     * cards stays an org.json array, unparsed, as returned by the ask-retrieve function.
     */
    data class AskRetrieveResult(
        val cards: JSONArray,
        val slackNames: Map<String, String>
    )


    /**
     * team is the display name from oauth-finish; clientTokens is null unless the server relayed
     * an access token.
     */
    data class OAuthFinishResult(
        val team: String?,
        val clientTokens: ClientOAuthTokens?
    )

    /**
     * accessToken is always present; the other token fields are nullable and depend on the
     * provider's reply.
     */
    data class ClientOAuthTokens(
        val accessToken: String,
        val refreshToken: String?,
        val botToken: String?,
        val expiresAt: String?,
        val scopes: List<String>,
        val metadata: Map<String, Any>
    )

    /**
     * refreshToken and expiresAt are null when the server does not rotate or date the token.
     */
    data class OAuthRefreshResult(
        val accessToken: String,
        val refreshToken: String?,
        val expiresAt: String?
    )

    /**
     * One integration row per id. Each provider-specific field has a default, so a row from any
     * provider can be built with only its id and team name.
     */
    data class RemoteIntegrationRow(
        val id: String,
        val teamName: String?,
        val jiraSite: String? = null,
        val jiraProjects: List<JiraAPIClient.JiraProjectRef> = emptyList(),
        val githubRepos: List<GithubAPIClient.RepoRef> = emptyList(),
        val slackChannels: List<SlackChannelPick> = emptyList(),
        /**
         * GitHub App install URL for this space.
         */
        val githubInstallUrl: String? = null,
        /**
         * Google sync sources for this space.
         */
        val googleSync: GoogleSyncSources = GoogleSyncSources.DEFAULT
    )

    /**
     * activeSpaceId and createdId are null when the server leaves them out.
     */
    data class SpaceActionResult(
        val spaces: List<SpaceInfo>,
        val activeSpaceId: String?,
        val createdId: String?
    )

}
