/*
 * Turns a platform name plus a search query or item id into history hits or a full history item by
 * loading a stored OAuth credential, calling that platform's REST API, and keeping only entries
 * older than a cutoff from TopicHistoryQueryBuilders. Both search and fetch first send a lease
 * heartbeat, then load the credential through OAuthCredentialStore, then dispatch on the
 * lowercased platform name. Search hits carry an itemId with a platform prefix, such as
 * "slack:C1:1700000000.1", "gmail:tid", "github:owner/repo#12" or "jira:KEY-7", which fetch later
 * strips or splits to find the item again. Each API base URL can be replaced by a system property.
 * Cutoff checks compare ISO-8601 text as strings.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleAPIClient
import ai.pellevio.threadpool.integrations.OAuthCredentialStore
import ai.pellevio.threadpool.jira.JiraAPIClient
import ai.pellevio.threadpool.topics.TopicHistoryService.HistoryHit
import ai.pellevio.threadpool.topics.TopicHistoryService.HistoryItem
import ai.pellevio.threadpool.topics.TopicHistoryService.HistoryMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Platform history REST clients. */
object TopicHistoryClient {

    /**
     * Keeps only the token and metadata from the stored credential, which the platform clients
     * need to build their own credential objects.
     */
    private data class LoadedCredential(val accessToken: String, val metadata: Map<String, Any?>)

    /**
     * Unknown platforms and "docs" return an empty list, as do Gmail and Jira when their
     * credential object cannot be built. Slack API errors surface as AuthException from slackGet.
     */
    suspend fun search(
        platform: String,
        query: String,
        leaseId: String,
        auth: SupabaseAuthClient,
        session: AuthSession,
        sdk: ByteArray,
    ): List<HistoryHit> {
        /**
         * Runs before any credential load or API call, so the lease is refreshed even when the
         * search itself later fails.
         */
        heartbeat(auth, session, leaseId)
        /**
         * Lowercasing lets "Slack" and "slack" both match.
         */
        return when (platform.lowercase()) {
            "slack" -> searchSlack(loadAccessToken(auth, session, "slack", sdk), query)
            "gmail" -> {
                // Gmail history uses the credential stored under "google", not "gmail".
                val loaded = loadCredential(auth, session, "google", sdk)
                val cred = GoogleAPIClient.credential(loaded.accessToken, loaded.metadata)
                    ?: return emptyList()
                searchGmail(cred.token, query)
            }
            "github" -> {
                val loaded = loadCredential(auth, session, "github", sdk)
                // Unlike Gmail and Jira, no null check is made here; resolveCredential returns a
                // wrapper whose cred is used directly.
                val cred = GithubAPIClient.resolveCredential(loaded.accessToken, loaded.metadata).cred
                searchGithub(cred, query)
            }
            "jira" -> {
                val loaded = loadCredential(auth, session, "jira", sdk)
                val cred = JiraAPIClient.credential(loaded.accessToken, loaded.metadata)
                    ?: return emptyList()
                searchJira(cred, query)
            }
            "docs" -> emptyList()
            else -> emptyList()
        }
    }

    /**
     * Stricter than search: a missing credential or an unsupported platform, "docs" included,
     * throws AuthException instead of returning empty.
     */
    suspend fun fetch(
        platform: String,
        itemId: String,
        leaseId: String,
        auth: SupabaseAuthClient,
        session: AuthSession,
        sdk: ByteArray,
    ): HistoryItem {
        heartbeat(auth, session, leaseId)
        // Computed once and passed down, so every message of the item is filtered against the same
        // bound.
        val cutoff = TopicHistoryQueryBuilders.historyCutoffIso()
        return when (platform.lowercase()) {
            "slack" -> fetchSlack(loadAccessToken(auth, session, "slack", sdk), itemId, cutoff)
            "gmail" -> {
                val loaded = loadCredential(auth, session, "google", sdk)
                val cred = GoogleAPIClient.credential(loaded.accessToken, loaded.metadata)
                    ?: throw AuthException("Google not connected")
                fetchGmail(cred, itemId, cutoff)
            }
            "github" -> {
                val loaded = loadCredential(auth, session, "github", sdk)
                val cred = GithubAPIClient.resolveCredential(loaded.accessToken, loaded.metadata).cred
                fetchGithub(cred, itemId, cutoff)
            }
            "jira" -> {
                val loaded = loadCredential(auth, session, "jira", sdk)
                val cred = JiraAPIClient.credential(loaded.accessToken, loaded.metadata)
                    ?: throw AuthException("Jira not connected")
                fetchJira(cred, itemId, cutoff)
            }
            else -> throw AuthException("fetch not supported for $platform")
        }
    }

    /**
     * Shortcut for Slack, which needs only the bearer token.
     */
    private suspend fun loadAccessToken(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
        sdk: ByteArray,
    ): String = loadCredential(auth, session, platform, sdk).accessToken

    private suspend fun loadCredential(
        auth: SupabaseAuthClient,
        session: AuthSession,
        platform: String,
        sdk: ByteArray,
    ): LoadedCredential {
        val loaded = OAuthCredentialStore.load(auth, session, platform, sdk)
        return LoadedCredential(loaded.accessToken, loaded.metadata)
    }

    // Keeps the lease alive; failures are ignored.
    private suspend fun heartbeat(auth: SupabaseAuthClient, session: AuthSession, leaseId: String) {
        runCatching { ThreadPoolAPI.topicHistoryHeartbeat(auth, session, leaseId) }
    }

    // ── Slack ────────────────────────────────────────────────────

    private fun searchSlack(token: String, agentQuery: String): List<HistoryHit> {
        // The builder turns the agent's free text into Slack search syntax.
        val q = TopicHistoryQueryBuilders.buildSlackHistoryQuery(agentQuery)
        // Sorting by timestamp and asking for HISTORY_HITS_PER_SEARCH results limits how many
        // matches come back.
        val json = slackGet(token, "search.messages", mapOf("query" to q, "count" to TopicHistoryQueryBuilders.HISTORY_HITS_PER_SEARCH.toString(), "sort" to "timestamp"))
        // A missing "messages" or "matches" field yields an empty array, so the loop runs zero
        // times and an empty list is returned.
        val matches = json.optJSONObject("messages")?.optJSONArray("matches") ?: JSONArray()
        val cutoff = TopicHistoryQueryBuilders.historyCutoffIso()
        val hits = mutableListOf<HistoryHit>()
        for (j in 0 until matches.length()) {
            val m = matches.optJSONObject(j) ?: continue
            val channel = m.optJSONObject("channel")
            val channelId = channel?.optString("id").orEmpty()
            // The channel id is part of the itemId that fetchSlack splits later, so matches
            // without one are dropped.
            if (channelId.isEmpty()) continue
            val ts = m.optString("ts")
            if (ts.isEmpty()) continue
            // Only the whole seconds of the Slack ts are used, so "1700000000.123456" becomes the
            // instant at epoch second 1700000000.
            val at = slackTsToIso(ts)
            // Matches at or after the cutoff are dropped, so only older history is returned.
            if (at >= cutoff) continue
            val text = m.optString("text").replace(Regex("<[^>]+>"), " ")
            hits.add(
                HistoryHit(
                    platform = "slack",
                    itemId = "slack:$channelId:$ts",
                    place = channelId,
                    placeLabel = channel?.optString("name")?.takeIf { it.isNotEmpty() }?.let { "#$it" }
                        ?: channelId,
                    whenText = at,
                    who = m.optString("username").ifEmpty { m.optString("user", "unknown") },
                    clip = TopicHistoryQueryBuilders.clipHistory(text),
                    permalink = m.optString("permalink").ifEmpty { null },
                ),
            )
            // Stops once the cap is reached, even if Slack returned more matches.
            if (hits.size >= TopicHistoryQueryBuilders.HISTORY_HITS_PER_SEARCH) break
        }
        return hits
    }

    /**
     * itemId "slack:C1:1700000000.123456" splits into channel "C1" and ts "1700000000.123456"; the
     * ts holds a dot, not a colon, so the split is safe.
     */
    private fun fetchSlack(token: String, itemId: String, cutoff: String): HistoryItem {
        val parts = itemId.removePrefix("slack:").split(":")
        val channelId = parts.getOrNull(0).orEmpty()
        val ts = parts.getOrNull(1).orEmpty()
        if (channelId.isEmpty() || ts.isEmpty()) throw IllegalArgumentException("Invalid Slack itemId")
        // Asks for at most 40 messages of the thread.
        val replies = slackGet(
            token,
            "conversations.replies",
            mapOf("channel" to channelId, "ts" to ts, "limit" to "40"),
        )
        val arr = replies.optJSONArray("messages") ?: JSONArray()
        val messages = buildList {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                val mts = m.optString("ts")
                val at = slackTsToIso(mts)
                // If the parent message is at or after the cutoff, it is dropped and the title
                // falls back to the next kept message or "Slack thread".
                if (at >= cutoff) continue
                add(
                    HistoryMessage(
                        who = m.optString("user", "unknown"),
                        whenText = at,
                        text = m.optString("text").replace(Regex("<[^>]+>"), " "),
                    ),
                )
            }
        }
        // The link removes the dot from the ts, so ts "1700000000.123456" becomes path segment
        // "p1700000000123456".
        return HistoryItem(
            platform = "slack",
            itemId = itemId,
            title = messages.firstOrNull()?.text?.take(120) ?: "Slack thread",
            url = "https://slack.com/archives/$channelId/p${ts.replace(".", "")}",
            messages = messages,
        )
    }

    /**
     * Builds a GET URL with form-encoded query parameters and a bearer token; the base defaults to
     * slack.com unless threadpool.slack.url is set.
     */
    private fun slackGet(token: String, method: String, params: Map<String, String>): JSONObject {
        val qs = params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val base = System.getProperty("threadpool.slack.url", "https://slack.com").trimEnd('/')
        val url = URL("$base/api/$method${if (qs.isNotEmpty()) "?$qs" else ""}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        // Non-2xx responses are still parsed from the error stream, so Slack's own error body can
        // be reported.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val json = JSONObject(stream.bufferedReader().readText())
        // Slack signals failure with "ok": false, which becomes an AuthException carrying Slack's
        // error code.
        if (!json.optBoolean("ok")) throw AuthException(json.optString("error", "Slack API error"))
        return json
    }

    // ── Gmail ────────────────────────────────────────────────────

    private fun searchGmail(token: String, agentQuery: String): List<HistoryHit> {
        val q = TopicHistoryQueryBuilders.buildGmailHistoryQuery(agentQuery)
        // gmailGet returns null on a non-2xx status, so a failed thread listing yields an empty
        // list rather than an error.
        val list = gmailGet(token, "/gmail/v1/users/me/threads?q=${enc(q)}&maxResults=${TopicHistoryQueryBuilders.HISTORY_HITS_PER_SEARCH}") ?: return emptyList()
        val threads = list.optJSONArray("threads") ?: JSONArray()
        val cutoff = TopicHistoryQueryBuilders.historyCutoffIso()
        val hits = mutableListOf<HistoryHit>()
        for (k in 0 until threads.length()) {
            val t = threads.optJSONObject(k) ?: continue
            val tid = t.optString("id")
            if (tid.isEmpty()) continue
            // One extra request per thread, in metadata format with only the Subject, From and
            // Date headers; a failed request skips that thread.
            val detail = gmailGet(
                token,
                "/gmail/v1/users/me/threads/${enc(tid)}?format=metadata" +
                    "&metadataHeaders=Subject&metadataHeaders=From&metadataHeaders=Date",
            ) ?: continue
            val msgs = detail.optJSONArray("messages") ?: JSONArray()
            // Date, sender and subject come from the last message of the thread, i.e. its latest
            // reply.
            val last = if (msgs.length() > 0) msgs.optJSONObject(msgs.length() - 1) else null
            val at = gmailHeaderDate(last).orEmpty()
            // Threads whose Date header is missing or unparseable are kept, since only a non-empty
            // date is checked against the cutoff.
            if (at.isNotEmpty() && at >= cutoff) continue
            // Falls back to the thread snippet, then to "(no subject)", when the Subject header is
            // absent or blank.
            val subject = gmailHeader(last, "Subject") ?: t.optString("snippet", "(no subject)")
            hits.add(
                HistoryHit(
                    platform = "gmail",
                    itemId = "gmail:$tid",
                    place = "gmail:$tid",
                    placeLabel = subject.take(80),
                    whenText = at.ifEmpty { TopicHistoryQueryBuilders.historyCutoffIso(15) },
                    who = gmailHeader(last, "From") ?: "unknown",
                    clip = TopicHistoryQueryBuilders.clipHistory(t.optString("snippet", subject)),
                    permalink = "https://mail.google.com/mail/u/0/#all/$tid",
                ),
            )
        }
        return hits
    }

    /**
     * Unlike slackGet, any non-2xx status returns null instead of throwing, and callers treat that
     * as "skip".
     */
    private fun gmailGet(token: String, path: String): JSONObject? {
        val base = System.getProperty("threadpool.google.url")?.trimEnd('/') ?: "https://gmail.googleapis.com"
        val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "Bearer $token")
        }
        if (conn.responseCode !in 200..299) return null
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /**
     * Header names match case-insensitively and the first match wins; a blank value counts as
     * absent.
     */
    private fun gmailHeader(msg: JSONObject?, name: String): String? {
        val headers = msg?.optJSONObject("payload")?.optJSONArray("headers") ?: return null
        for (i in 0 until headers.length()) {
            val h = headers.optJSONObject(i) ?: continue
            if (h.optString("name").equals(name, ignoreCase = true)) {
                return h.optString("value").trim().ifEmpty { null }
            }
        }
        return null
    }

    // Accepts ISO-8601 instants first, then RFC 1123 dates.
    private fun gmailHeaderDate(msg: JSONObject?): String? {
        // If neither format parses, null is returned; both branches emit Instant.toString text, so
        // the result compares with the cutoff string in the same form.
        val raw = gmailHeader(msg, "Date") ?: return null
        return runCatching { Instant.parse(raw).toString() }.getOrNull()
            ?: runCatching {
                ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toString()
            }.getOrNull()
    }

    private suspend fun fetchGmail(cred: GoogleAPIClient.Credential, itemId: String, cutoff: String): HistoryItem {
        // Adds the "gmail:" prefix when missing, so both "abc" and "gmail:abc" pass "gmail:abc" to
        // pullGmailThread.
        val tid = if (itemId.startsWith("gmail:")) itemId else "gmail:$itemId"
        // The cutoff is an upper bound: no checkpoint here, older messages are kept below.
        val ctx = GoogleAPIClient.pullGmailThread(cred, tid, "")
        // Messages with a null timestamp become "", which sorts before any non-empty cutoff, so
        // they are kept.
        return HistoryItem(
            platform = "gmail",
            itemId = tid,
            title = ctx.title,
            url = ctx.url,
            messages = ctx.messages
                .filter { (it.ts ?: "") < cutoff }
                .map { HistoryMessage(who = it.name ?: it.user ?: "unknown", whenText = it.ts ?: "", text = it.text) },
        )
    }

    // ── GitHub / Jira ────────────────────────────────────────────

    private suspend fun searchGithub(cred: GithubAPIClient.Credential, agentQuery: String): List<HistoryHit> {
        // The builder also gets the user's login along with the agent text.
        val q = TopicHistoryQueryBuilders.buildGithubHistoryQuery(agentQuery, cred.login)
        val base = System.getProperty("threadpool.github.url", "https://api.github.com").trimEnd('/')
        // Uses the issue search endpoint, which covers pull requests too, capped by per_page.
        val url = URL("$base/search/issues?q=${enc(q)}&per_page=${TopicHistoryQueryBuilders.HISTORY_HITS_PER_SEARCH}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer ${cred.token}")
            setRequestProperty("Accept", "application/vnd.github+json")
        }
        // A non-2xx response returns no hits instead of throwing.
        if (conn.responseCode !in 200..299) return emptyList()
        val body = JSONObject(conn.inputStream.bufferedReader().readText())
        val items = body.optJSONArray("items") ?: JSONArray()
        val cutoff = TopicHistoryQueryBuilders.historyCutoffIso()
        val hits = mutableListOf<HistoryHit>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val at = item.optString("updated_at")
            // Items without updated_at are kept; others at or after the cutoff are dropped.
            if (at.isNotEmpty() && at >= cutoff) continue
            val repoUrl = item.optString("repository_url")
            val number = item.optInt("number", -1)
            if (repoUrl.isEmpty() || number < 0) continue
            val repo = repoUrl.removePrefix("$base/repos/")
            val itemId = "$repo#$number"
            val title = item.optString("title", "Issue")
            hits.add(
                HistoryHit(
                    platform = "github",
                    itemId = "github:$itemId",
                    place = repo,
                    placeLabel = itemId,
                    whenText = at,
                    who = item.optJSONObject("user")?.optString("login") ?: cred.login,
                    clip = TopicHistoryQueryBuilders.clipHistory(item.optString("body", title)),
                    permalink = item.optString("html_url").ifEmpty { null },
                ),
            )
        }
        return hits
    }

    private suspend fun fetchGithub(
        cred: GithubAPIClient.Credential, itemId: String, cutoff: String,
    ): HistoryItem {
        // The "owner/repo#n" part is what pullPullRequest receives as its id.
        val pid = itemId.removePrefix("github:")
        // The cutoff is an upper bound: no checkpoint here, older messages are kept below.
        val ctx = GithubAPIClient.pullPullRequest(cred, pid, "")
        return HistoryItem(
            platform = "github",
            itemId = if (itemId.startsWith("github:")) itemId else "github:$itemId",
            title = ctx.title,
            url = ctx.url,
            messages = ctx.messages
                .filter { (it.ts ?: "") < cutoff }
                .map { HistoryMessage(who = it.name ?: it.user ?: "unknown", whenText = it.ts ?: "", text = it.text) },
        )
    }

    private suspend fun searchJira(cred: JiraAPIClient.Credential, agentText: String): List<HistoryHit> {
        // Restricts the JQL to the project keys attached to the credential.
        val jql = TopicHistoryQueryBuilders.buildJiraHistoryJql(agentText, cred.projects.map { it.key })
        val base = System.getProperty("threadpool.jira.url", "https://api.atlassian.com").trimEnd('/')
        // Targets the cloud API for this site's cloudId; the search is a POST with a JSON body.
        val url = URL("$base/ex/jira/${cred.cloudId}/rest/api/3/search/jql")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${cred.token}")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        // Requests only summary and updated, the two fields read below.
        val payload = JSONObject()
            .put("jql", jql)
            .put("maxResults", TopicHistoryQueryBuilders.HISTORY_HITS_PER_SEARCH)
            .put("fields", JSONArray().put("summary").put("updated"))
            .toString()
        // The body must be written before responseCode is read, because reading the status sends
        // the request.
        conn.outputStream.use { it.write(payload.toByteArray()) }
        if (conn.responseCode !in 200..299) return emptyList()
        val body = JSONObject(conn.inputStream.bufferedReader().readText())
        val issues = body.optJSONArray("issues") ?: JSONArray()
        val cutoff = TopicHistoryQueryBuilders.historyCutoffIso()
        val hits = mutableListOf<HistoryHit>()
        for (i in 0 until issues.length()) {
            val issue = issues.optJSONObject(i) ?: continue
            val key = issue.optString("key")
            val fields = issue.optJSONObject("fields")
            val at = fields?.optString("updated").orEmpty()
            // Issues without an updated value are kept; others at or after the cutoff are dropped.
            if (at.isNotEmpty() && at >= cutoff) continue
            // optString gives "" for a missing summary, so the key is used only when fields itself
            // is null.
            val summary = fields?.optString("summary") ?: key
            // With an empty site, the hit has no permalink.
            val site = cred.site.trimEnd('/')
            hits.add(
                HistoryHit(
                    platform = "jira",
                    itemId = "jira:$key",
                    place = key,
                    placeLabel = summary,
                    whenText = at,
                    who = "jira",
                    clip = TopicHistoryQueryBuilders.clipHistory(summary),
                    permalink = if (site.isNotEmpty()) "$site/browse/$key" else null,
                ),
            )
        }
        return hits
    }

    private suspend fun fetchJira(
        cred: JiraAPIClient.Credential, itemId: String, cutoff: String,
    ): HistoryItem {
        val key = itemId.removePrefix("jira:")
        // pullIssue receives an id of the form "cloudId:KEY".
        val pid = "${cred.cloudId}:$key"
        // The cutoff is an upper bound: no checkpoint here, older messages are kept below.
        val ctx = JiraAPIClient.pullIssue(cred, pid, "")
        return HistoryItem(
            platform = "jira",
            itemId = if (itemId.startsWith("jira:")) itemId else "jira:$itemId",
            title = ctx.title,
            url = ctx.url,
            messages = ctx.messages
                .filter { (it.ts ?: "") < cutoff }
                .map { HistoryMessage(who = it.name ?: it.user ?: "unknown", whenText = it.ts ?: "", text = it.text) },
        )
    }

    /**
     * A ts whose seconds part is not a number maps to epoch second 0.
     */
    private fun slackTsToIso(ts: String): String {
        val sec = ts.split(".").firstOrNull()?.toLongOrNull() ?: 0L
        return Instant.ofEpochSecond(sec).toString()
    }

    /**
     * Form encoding, so spaces become "+" in query strings.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
