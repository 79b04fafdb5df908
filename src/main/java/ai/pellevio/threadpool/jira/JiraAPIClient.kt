/*
 * Reads Jira Cloud data over the REST API v3 for one user credential and turns issues into the
 * page shape that other sources use for pulls. credential builds a Credential from stored
 * metadata. listProjects and searchRelatedIssues use it to offer projects and to find issues,
 * giving each issue a place id "cloudId:issueKey". pullIssue takes such a place id and a cursor
 * timestamp, fetches the issue and its comments, and returns messages plus a new lastTs to use as
 * the next cursor. All HTTP goes through jiraRaw, whose null result makes callers stop paging or
 * return an empty page.
 */
package ai.pellevio.threadpool.jira

import ai.pellevio.threadpool.api.SlackDraftMessage
import ai.pellevio.threadpool.ingest.GithubPullPage
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object JiraAPIClient {

    /**
     * Sets the involved-issue window in the JQL and is also used by isFloor to recognise the
     * default lookback cursor.
     */
    private const val SEARCH_DAYS = 14
    /**
     * Caps comments per pull; pullIssue also treats reaching this count as a sign that the comment
     * list was cut.
     */
    private const val MAX_COMMENTS = 150
    private const val MAX_ISSUES = 400
    /**
     * Keys go into the JQL project list unquoted, so only keys of two or more uppercase letters,
     * digits or underscores are allowed: "ENG" and "OPS_2" pass, while "eng" and "A" do not.
     */
    private val PROJECT_KEY_RE = Regex("^[A-Z][A-Z0-9_]+$")
    /**
     * The Z pattern parses offsets without a colon, such as +0000, which is the form the jiraTime
     * comment shows Jira sending.
     */
    private val JIRA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    data class JiraProjectRef(val id: String, val key: String, val name: String)

    data class Credential(
        val token: String,
        val cloudId: String,
        val site: String,
        val accountId: String,
        val name: String,
        val email: String?,
        val projects: List<JiraProjectRef>,
    )

    /**
     * Returns null when jira_cloud_id is missing or empty. Every metadata value is read through
     * toString; the other strings default to "" and email stays null when absent.
     */
    fun credential(token: String, metadata: Map<String, Any?>): Credential? {
        val cloudId = metadata.string("jira_cloud_id") ?: return null
        if (cloudId.isEmpty()) return null
        return Credential(
            token = token,
            cloudId = cloudId,
            site = metadata.string("jira_site") ?: "",
            accountId = metadata.string("jira_account_id") ?: "",
            name = metadata.string("jira_display_name") ?: "",
            email = metadata.string("jira_email"),
            projects = parseProjects(metadata["jira_projects"]),
        )
    }

    /** Returns (site, selected, available). */
    suspend fun listProjects(cred: Credential): Triple<String?, List<JiraProjectRef>, List<JiraProjectRef>> {
        // The selected projects come from metadata as stored and are not checked against the
        // fetched list; an empty site is reported as null.
        val available = fetchProjects(cred)
        return Triple(cred.site.takeIf { it.isNotEmpty() }, cred.projects, available)
    }

    /** Result key = "$cloudId:$issueKey", value = "$issueKey $summary". */
    suspend fun searchRelatedIssues(cred: Credential): List<Pair<String, String>> {
        // If no stored key passes the pattern, no search request is made.
        val keys = cred.projects.map { it.key }.filter { PROJECT_KEY_RE.matches(it) }
        if (keys.isEmpty()) return emptyList()
        val inList = keys.joinToString(", ")
        // Keyed by issue key, so an issue matched by both queries appears once. It keeps its first
        // position and takes the summary from the later query.
        val byKey = LinkedHashMap<String, String>()
        // Recently updated issues the user is involved in (assignee/reporter/commenter/watcher).
        val involvedJql = "project in ($inList) AND updated >= -${SEARCH_DAYS}d " +
            "AND (assignee = currentUser() OR reporter = currentUser() OR commenter = currentUser() OR watcher = currentUser())"
        // The first query finds recent involvement within SEARCH_DAYS; the second finds unresolved
        // issues assigned to the user, whatever their age.
        for (jql in listOf(
            involvedJql,
            "project in ($inList) AND assignee = currentUser() AND resolution = Unresolved",
        )) {
            for (issue in searchJql(cred, jql)) {
                val key = issue.optString("key").takeIf { it.isNotEmpty() } ?: continue
                // Falls back to the issue key when fields or the summary is absent.
                byKey[key] = issue.optJSONObject("fields")?.optString("summary", key) ?: key
            }
        }
        // Example: cloudId "abc", key "ENG-7" and summary "Fix login" give ("abc:ENG-7", "ENG-7
        // Fix login").
        return byKey.map { (k, summary) ->
            "${cred.cloudId}:$k" to "$k $summary".trim()
        }
    }

    suspend fun pullIssue(cred: Credential, placeId: String, oldest: String): GithubPullPage {
        // A place id not in "cloudId:key" form, or one for another cloud site, yields an empty
        // page with lastTs "0" rather than an error.
        val parsed = parsePlaceId(placeId) ?: return emptyPull(placeId, cred)
        if (parsed.cloudId != cred.cloudId) return emptyPull(placeId, cred)
        // A cursor such as "0", which is not an ISO instant, or one at the default lookback floor,
        // gives a full pull. Any other cursor fetches only newer comments and skips the
        // description message.
        val incremental = isIsoTimestamp(oldest) && !isFloor(oldest)

        val path = buildString {
            append("/rest/api/3/issue/")
            append(encodePath(parsed.key))
            append("?fields=summary,description,status,assignee,reporter,updated,created")
        }
        val issue = jiraJson(cred, path) ?: return emptyPull(placeId, cred)
        val fields = issue.optJSONObject("fields") ?: return emptyPull(placeId, cred)
        // The since filter is passed only on incremental pulls.
        val comments = listComments(cred, parsed.key, if (incremental) oldest else null)

        val messages = mutableListOf<SlackDraftMessage>()
        val summary = fields.optString("summary", parsed.key)
        val desc = adfToText(fields.opt("description")).trim()
        // Summary and description are joined by a blank line; when the description is empty, the
        // text is the summary alone.
        val text = listOf(summary, desc).filter { it.isNotEmpty() }.joinToString("\n\n")
        if (text.isNotEmpty() && !incremental) {
            val reporter = fields.optJSONObject("reporter")
            messages += SlackDraftMessage(
                user = reporter.accountId(),
                name = reporter.displayName() ?: "reporter",
                text = text,
                ts = jiraTime(fields.optStringOrNull("created") ?: fields.optStringOrNull("updated")),
                kind = "desc",
            )
        }

        for (c in comments) {
            val body = adfToText(c.opt("body")).trim()
            if (body.isEmpty()) continue
            val author = c.optJSONObject("author")
            messages += SlackDraftMessage(
                user = author.accountId(),
                name = author.displayName() ?: "comment",
                text = body,
                ts = jiraTime(c.optStringOrNull("created")),
                kind = "comment",
            )
        }

        // Orders by the normalized timestamp string; messages without a timestamp sort first as
        // "".
        messages.sortBy { it.ts ?: "" }
        // An incremental pull with no new comments returns the cursor unchanged.
        if (incremental && messages.isEmpty()) {
            return GithubPullPage(
                status = "ok",
                placeId = placeId,
                title = summary,
                url = browseUrl(cred.site, parsed.key),
                messages = emptyList(),
                activeTopics = emptyList(),
                lastTs = oldest,
                selfLogin = cred.accountId,
                selfName = cred.name,
            )
        }
        // When the comments were cut at MAX_COMMENTS, the cursor stops at the last one kept, not at the issue's update.
        val updated = jiraTime(fields.optStringOrNull("updated")).takeIf { comments.size < MAX_COMMENTS }
        // Takes the latest valid ISO value among the cursor, the issue's update time and the
        // message times. Example: cursor "0" and updated "2024-01-15T10:30:00Z" give that update
        // time; if nothing is valid, maxIso uses now.
        val lastTs = maxIso(listOf(oldest, updated) + messages.mapNotNull { it.ts })
        return GithubPullPage(
            status = "ok",
            placeId = placeId,
            title = summary,
            url = browseUrl(cred.site, parsed.key),
            messages = messages,
            activeTopics = emptyList(),
            lastTs = lastTs,
            selfLogin = cred.accountId,
            selfName = cred.name,
        )
    }

    /**
     * Flattens Atlassian Document Format JSON recursively. Arrays concatenate their children,
     * typed leaf nodes give their text or URL, and every other node recurses into content.
     * Example: a doc holding a paragraph with text "Hi" gives "Hi\n".
     */
    fun adfToText(node: Any?): String = when (node) {
        null -> ""
        is String -> node
        is JSONArray -> (0 until node.length()).joinToString("") { adfToText(node.opt(it)) }
        is JSONObject -> when (node.optString("type", "")) {
            "text" -> node.optString("text", "")
            "hardBreak", "rule" -> "\n"
            "inlineCard", "blockCard" -> node.optJSONObject("attrs")?.optString("url", "") ?: ""
            "mention" -> node.optJSONObject("attrs")?.let {
                // A mention prefers its text attribute and falls back to displayName.
                it.optString("text", "").ifEmpty { it.optString("displayName", "") }
            } ?: ""
            "emoji" -> node.optJSONObject("attrs")?.let {
                it.optString("shortName", "").ifEmpty { it.optString("text", "") }
            } ?: ""
            else -> {
                // Covers container nodes such as doc and lists; only the four listed block types
                // add a trailing newline.
                val inner = adfToText(node.opt("content"))
                if (node.optString("type", "") in setOf("paragraph", "heading", "listItem", "blockquote")) {
                    "$inner\n"
                } else {
                    inner
                }
            }
        }
        else -> ""
    }

    /**
     * Pages through browsable projects 50 at a time. The 200 cap is checked before each page, so
     * the result can exceed it by up to one page. Paging also stops on a failed request, a missing
     * values array, an empty page or isLast.
     */
    private suspend fun fetchProjects(cred: Credential): List<JiraProjectRef> {
        val out = mutableListOf<JiraProjectRef>()
        var startAt = 0
        val maxResults = 50
        while (out.size < 200) {
            val path = "/rest/api/3/project/search?startAt=$startAt&maxResults=$maxResults&action=browse"
            val page = jiraJson(cred, path) ?: break
            val values = page.optJSONArray("values") ?: break
            for (i in 0 until values.length()) {
                val p = values.optJSONObject(i) ?: continue
                val key = p.optString("key")
                if (key.isEmpty()) continue
                out += JiraProjectRef(
                    id = p.optString("id", "").ifEmpty { key },
                    key = key,
                    name = p.optString("name", "").ifEmpty { key },
                )
            }
            if (values.length() == 0 || page.optBoolean("isLast", false)) break
            // Advances by the page size the server reports, or by the batch length if none is
            // reported.
            startAt += page.optInt("maxResults", values.length())
        }
        return out
    }

    /**
     * Each loop pass first POSTs to the token-paged search. Only when that request fails does the
     * same pass make a GET to the offset endpoint, paging by startAt. Results are capped at
     * MAX_ISSUES.
     */
    private suspend fun searchJql(cred: Credential, jql: String): List<JSONObject> {
        val issues = mutableListOf<JSONObject>()
        // Try the cursor-paginated endpoint first; fall back to the legacy offset endpoint.
        var nextToken: String? = null
        var startAt = 0
        while (issues.size < MAX_ISSUES) {
            val body = JSONObject().apply {
                put("jql", jql)
                put("maxResults", 100)
                put("fields", JSONArray(listOf("summary", "updated", "status", "assignee", "reporter")))
                if (nextToken != null) put("nextPageToken", nextToken)
            }
            val page = jiraPost(cred, "/rest/api/3/search/jql", body)
            if (page != null) {
                val batch = page.optJSONArray("issues") ?: JSONArray()
                for (i in 0 until batch.length()) batch.optJSONObject(i)?.let { issues += it }
                val token = page.optString("nextPageToken", "")
                // An empty token marks the last page; an empty batch also stops the loop so it
                // cannot spin.
                if (token.isEmpty() || batch.length() == 0) break
                nextToken = token
                continue
            }
            // Fallback to the legacy offset endpoint.
            val legacyPath = "/rest/api/3/search?jql=${
                URLEncoder.encode(jql, "UTF-8")
            }&startAt=$startAt&maxResults=50&fields=summary,updated,status,assignee,reporter"
            val legacy = jiraJson(cred, legacyPath) ?: break
            val batch = legacy.optJSONArray("issues") ?: break
            for (i in 0 until batch.length()) batch.optJSONObject(i)?.let { issues += it }
            if (batch.length() == 0) break
            startAt += batch.length()
            // When total is missing, the default equals startAt, so paging stops after this page.
            if (startAt >= legacy.optInt("total", startAt)) break
        }
        return issues.take(MAX_ISSUES)
    }

    /**
     * Fetches pages of 100 ordered by creation. When since is given, it keeps only comments whose
     * normalized creation time sorts strictly after since as a string. A comment without a
     * creation time normalizes to "" and is then skipped.
     */
    private suspend fun listComments(cred: Credential, key: String, since: String?): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        var startAt = 0
        while (out.size < MAX_COMMENTS) {
            val path = "/rest/api/3/issue/${encodePath(key)}/comment?startAt=$startAt&maxResults=100&orderBy=created"
            val page = jiraJson(cred, path) ?: break
            val batch = page.optJSONArray("comments") ?: break
            for (i in 0 until batch.length()) {
                val c = batch.optJSONObject(i) ?: continue
                if (since != null && (jiraTime(c.optString("created", "")) ?: "") <= since) continue
                out += c
            }
            if (batch.length() == 0) break
            startAt += batch.length()
            if (startAt >= page.optInt("total", startAt)) break
            // Stops once the cap is reached, even mid-way through the total.
            if (out.size >= MAX_COMMENTS) break
        }
        return out.take(MAX_COMMENTS)
    }

    /**
     * Returns null on a failed request or a body that is not a JSON object.
     */
    private suspend fun jiraJson(cred: Credential, path: String): JSONObject? {
        val raw = jiraRaw(cred, path, "GET", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private suspend fun jiraPost(cred: Credential, path: String, body: JSONObject): JSONObject? {
        val raw = jiraRaw(cred, path, "POST", body.toString()) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * The base URL can be overridden with the threadpool.jira.url system property, and requests go
     * under /ex/jira/{cloudId}. Only status 200 counts as success, so any other status gives null.
     * I/O exceptions are not caught here and reach the caller.
     */
    private suspend fun jiraRaw(cred: Credential, path: String, method: String, jsonBody: String?): String? {
        val base = System.getProperty("threadpool.jira.url", "https://api.atlassian.com").trimEnd('/')
        val url = URL("$base/ex/jira/${cred.cloudId}$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer ${cred.token}")
        conn.setRequestProperty("Accept", "application/json")
        if (jsonBody != null) {
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
        }
        conn.connectTimeout = 45_000
        conn.readTimeout = 45_000
        return try {
            if (jsonBody != null) {
                // The body has to be written before responseCode is read, because reading the code
                // sends the request.
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else conn.inputStream.bufferedReader().readText()
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            conn.disconnect()
        }
    }

    /**
     * Expects jira_projects as a list of maps; items that are not maps or have no key are dropped,
     * and id and name fall back to the key.
     */
    private fun parseProjects(raw: Any?): List<JiraProjectRef> {
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { item ->
            val m = item as? Map<*, *> ?: return@mapNotNull null
            val key = m["key"]?.toString()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            JiraProjectRef(
                id = m["id"]?.toString()?.ifEmpty { key } ?: key,
                key = key,
                name = m["name"]?.toString()?.ifEmpty { key } ?: key,
            )
        }
    }

    private data class ParsedPlace(val cloudId: String, val key: String)

    /**
     * Splits at the first colon, so "abc:ENG-7" gives ("abc", "ENG-7"). A missing colon, a leading
     * colon or an empty key gives null.
     */
    private fun parsePlaceId(placeId: String): ParsedPlace? {
        val idx = placeId.indexOf(':')
        if (idx <= 0) return null
        val c = placeId.substring(0, idx)
        val k = placeId.substring(idx + 1)
        if (c.isEmpty() || k.isEmpty()) return null
        return ParsedPlace(c, k)
    }

    private fun browseUrl(site: String, key: String): String {
        val base = site.trim().trimEnd('/')
        // An empty site gives an empty URL rather than a relative path.
        return if (base.isEmpty()) "" else "$base/browse/$key"
    }

    /**
     * An accountId of "unknown" in any case is treated as absent.
     */
    private fun JSONObject?.accountId(): String? =
        this?.optString("accountId", "")?.takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }

    private fun JSONObject?.displayName(): String? =
        this?.optString("displayName", "")?.takeIf { it.isNotEmpty() }

    /**
     * Sets lastTs "0", which is not an ISO instant, so a later pull with it as the cursor is a
     * full pull.
     */
    private fun emptyPull(placeId: String, cred: Credential) =
        GithubPullPage("ok", placeId, placeId, "", emptyList(), emptyList(), "0", cred.accountId, cred.name)

    private fun isoDaysAgo(days: Int): String =
        Instant.now().minus(days.toLong(), ChronoUnit.DAYS).toString()

    // The default lookback (now - SEARCH_DAYS, give or take a day) is not a stored checkpoint.
    private fun isFloor(ts: String): Boolean =
        Math.abs(Instant.parse(ts).toEpochMilli() - Instant.parse(isoDaysAgo(SEARCH_DAYS)).toEpochMilli()) < 86_400_000L

    // Jira sends "2024-01-15T10:30:00.000+0000"; the cursor and the sort want ISO instants.
    private fun jiraTime(value: String?): String? = value?.let {
        // A value that does not match Jira's format is returned unchanged, for example one already
        // in ISO instant form.
        runCatching { OffsetDateTime.parse(it, JIRA_TIME).toInstant().toString() }.getOrDefault(it)
    }

    private fun isIsoTimestamp(value: String): Boolean {
        // A quick check for a year starting with "20" and a 'T' before the full parse.
        if (!value.startsWith("20") || !value.contains('T')) return false
        return try {
            Instant.parse(value)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun maxIso(values: List<String?>): String {
        val valid = values.filterNotNull()
            .filter { isIsoTimestamp(it) }
            .sorted()
        // With no valid value, returns the current time.
        return valid.lastOrNull() ?: Instant.now().toString()
    }

    // URLEncoder does form encoding; spaces are turned into %20 for use in a path segment.
    private fun encodePath(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Treats empty strings as absent.
     */
    private fun Map<String, Any?>.string(key: String): String? =
        this[key]?.toString()?.takeIf { it.isNotEmpty() }

    /**
     * Returns null for both a missing key and an empty value.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        optString(key, "").takeIf { it.isNotEmpty() }
}
