/*
 * Talks to the GitHub REST API with a bearer token to find the repositories an account's app
 * installations can reach, search for pull requests a login is involved in, and turn one pull
 * request's description, commits, comments and reviews into a time-ordered list of draft messages.
 * resolveCredential builds a Credential from stored metadata, listing installation repositories
 * only when the metadata has none and handing that list back as a patch to store. searchRelatedPrs
 * uses the Credential to produce "owner/repo#number" place ids. pullPullRequest takes one of those
 * ids plus the previous lastTs as oldest, and returns a page whose lastTs is meant to be passed
 * back in on the next call. No mutable state is shared; the API base can be overridden with a
 * system property.
 */
package ai.pellevio.threadpool.github

import ai.pellevio.threadpool.api.SlackDraftMessage
import ai.pellevio.threadpool.ingest.GithubPullPage
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

object GithubAPIClient {
    /**
     * Lookback window in days, used both for search date qualifiers and by isFloor to recognise
     * the default lookback timestamp.
     */
    private const val SEARCH_DAYS = 14
    /**
     * Per-endpoint caps on how many rows are collected, whatever the page count.
     */
    private const val MAX_COMMENTS = 150
    private const val MAX_REVIEWS = 50
    private const val MAX_COMMITS = 80

    /**
     * repos holds lowercased "owner/repo" names; when it is empty, searchRelatedPrs applies no
     * repository filter.
     */
    data class Credential(
        val token: String,
        val login: String,
        val name: String,
        val repos: Set<String>,
        val installationId: Int?,
    )

    data class RepoRef(
        val id: String,
        val fullName: String,
        val isPrivate: Boolean,
    )

    /**
     * Parsed form of a place id such as "acme/web#42", giving owner acme, repo web and number 42.
     */
    internal data class ParsedPlace(
        val owner: String,
        val repo: String,
        val number: Int,
    )

    /**
     * at is the first non-empty value of updated_at, submitted_at and created_at, so one type
     * serves comments and reviews.
     */
    internal data class GhNote(
        val login: String?,
        val body: String,
        val at: String?,
    )

    private data class GhCommitRow(
        val login: String?,
        val message: String,
        val date: String?,
    )

    /**
     * metadataPatch is non-null only when repositories had to be fetched and at least one was
     * found.
     */
    data class ResolveResult(
        val cred: Credential,
        val metadataPatch: Map<String, Any>?,
    )

    /**
     * Returns the body only on HTTP 200; any other status gives null. The connection is
     * disconnected in every case, but network errors raised while reading the status are not
     * caught here.
     */
    internal suspend fun githubRaw(token: String, urlText: String): String? {
        val c = openGet(token, urlText)
        return try {
            if (c.responseCode != 200) null
            else InputStreamReader(c.inputStream, Charsets.UTF_8).buffered().readText()
        } finally {
            c.disconnect()
        }
    }

    /**
     * Trailing slashes are trimmed because every path passed in starts with "/".
     */
    private fun apiBase(): String = System.getProperty("threadpool.github.url", "https://api.github.com").trimEnd('/')

    /**
     * Malformed JSON gives null, the same result as a non-200 response, so callers cannot tell the
     * two apart.
     */
    private suspend fun githubJson(token: String, path: String): JSONObject? =
        githubRaw(token, "${apiBase()}$path")?.let { runCatching { JSONObject(it) }.getOrNull() }

    private suspend fun githubJsonArray(token: String, path: String): JSONArray? =
        githubRaw(token, "${apiBase()}$path")?.let { runCatching { JSONArray(it) }.getOrNull() }

    /**
     * Only configures the connection; the request is actually sent when responseCode is first
     * read.
     */
    private fun openGet(token: String, urlText: String): HttpURLConnection =
        (URL(urlText).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            for ((k, v) in githubHeaders(token)) setRequestProperty(k, v)
            connectTimeout = 45_000
            readTimeout = 45_000
        }

    private fun githubHeaders(token: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $token",
        "Accept" to "application/vnd.github+json",
        "User-Agent" to "ThreadPool",
        "X-GitHub-Api-Version" to "2022-11-28",
    )

    /**
     * Any non-null value is turned into text with toString; an empty result becomes null so
     * callers' ?: defaults apply.
     */
    private fun metadataString(metadata: Map<String, Any?>, key: String): String? {
        val v = metadata[key] ?: return null
        val s = v.toString()
        return s.ifEmpty { null }
    }

    /**
     * Numbers are truncated to Int, numeric strings are parsed ("12" gives 12), and anything else,
     * including "x", gives null.
     */
    private fun metadataInt(metadata: Map<String, Any?>, key: String): Int? =
        when (val v = metadata[key]) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }

    /**
     * Prefers repository_url, e.g. ".../repos/acme/web" gives "acme/web", and falls back to
     * pulling the name out of a pull request html_url.
     */
    private fun repoFullName(item: JSONObject): String? {
        run {
            val repoUrl = item.optString("repository_url", "").ifEmpty { null } ?: return@run
            val i = repoUrl.lastIndexOf("/repos/")
            if (i >= 0) return repoUrl.substring(i + "/repos/".length)
        }
        val html = item.optString("html_url", "").ifEmpty { null } ?: return null
        val match = Regex("github\\.com/([^/]+/[^/]+)/pull/\\d+").find(html)
        return match?.groupValues?.getOrNull(1)
    }

    /**
     * Accepts both plain names and maps carrying full_name, which is the shape resolveCredential
     * writes into metadataPatch, so a stored patch is read back here on later calls.
     */
    private fun repoSet(raw: Any?): Set<String> {
        val list = raw as? List<*> ?: return emptySet()
        return list.mapNotNull { item ->
            when (item) {
                is String -> item.lowercase()
                is Map<*, *> -> (item["full_name"] as? String)?.lowercase()
                else -> null
            }
        }.toSet()
    }

    /**
     * The cheap prefix and 'T' checks run before Instant.parse; a value such as "0" fails them.
     */
    private fun isIsoTimestamp(value: String): Boolean =
        value.startsWith("20") && value.contains('T') && runCatching { Instant.parse(value) }.isSuccess

    /**
     * Compares as strings, which follows time order for values in the same fixed-width UTC format;
     * falls back to the current time when no value qualifies.
     */
    private fun maxIso(values: List<String?>): String = values
        .mapNotNull { it?.takeIf(::isIsoTimestamp) }
        .maxOrNull()
        ?: Instant.now().toString()

    private fun isoDaysAgo(days: Int): String = Instant.now().minus(days.toLong(), ChronoUnit.DAYS).toString()

    // The default lookback (now - SEARCH_DAYS, give or take a day) is not a stored checkpoint.
    private fun isFloor(ts: String): Boolean =
        Math.abs(Instant.parse(ts).toEpochMilli() - Instant.parse(isoDaysAgo(SEARCH_DAYS)).toEpochMilli()) < 86_400_000L

    /**
     * Gives an empty string when since is missing or not a timestamp, so the endpoint returns its
     * full history.
     */
    private fun sinceQ(since: String?): String =
        if (since != null && isIsoTimestamp(since)) "&since=${URLEncoder.encode(since, "UTF-8")}" else ""

    private fun JSONObject.optStringOrNull(key: String): String? {
        val v = optString(key, "")
        return v.ifEmpty { null }
    }

    /**
     * Order matters: code fences go first so their contents are dropped whole, and links are
     * reduced to their text before the punctuation strip, e.g. "[docs](x) **ok**" becomes "docs
     * ok". The result is capped at 4000 characters.
     */
    private fun stripMd(text: String): String {
        var out = text
        out = out.replace(Regex("```[\\s\\S]*?```"), " ")
        out = out.replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")
        out = out.replace(Regex("[#>*_`]"), "")
        out = out.replace(Regex("\\s+"), " ")
        out = out.trim()
        return out.take(4000)
    }

    /**
     * GitHub's Link header lists several rel targets; only the "next" URL is taken, and its
     * absence on the last page ends paging.
     */
    private fun parseLinkNext(header: String?): String? {
        if (header.isNullOrEmpty()) return null
        val match = Regex("<([^>]+)>;\\s*rel=\"next\"").find(header) ?: return null
        return match.groupValues[1]
    }

    /**
     * Follows Link headers for at most 5 pages and stops once cap notes are held; a non-200 page
     * ends the loop quietly, keeping what was already collected. Rows whose body is empty after
     * stripMd are skipped and do not count toward the cap.
     */
    internal suspend fun listNotes(token: String, path: String, cap: Int): List<GhNote> {
        val out = ArrayList<GhNote>()
        var url: String? = "${apiBase()}$path"
        var page = 0
        while (url != null && page < 5 && out.size < cap) {
            val c = openGet(token, url)
            try {
                if (c.responseCode != 200) break
                val text = InputStreamReader(c.inputStream, Charsets.UTF_8).buffered().readText()
                val arr = JSONArray(text)
                for (i in 0 until arr.length()) {
                    val row = arr.optJSONObject(i) ?: continue
                    val body = stripMd(row.optString("body", ""))
                    if (body.isEmpty()) continue
                    out.add(
                        GhNote(
                            login = row.optJSONObject("user")?.optStringOrNull("login"),
                            body = body,
                            at = row.optStringOrNull("updated_at")
                                ?: row.optStringOrNull("submitted_at")
                                ?: row.optStringOrNull("created_at"),
                        )
                    )
                    if (out.size >= cap) break
                }
                // The next URL is absolute, so it is passed straight to openGet without apiBase.
                url = parseLinkNext(c.getHeaderField("Link"))
                page += 1
            } finally {
                c.disconnect()
            }
        }
        return out
    }

    internal suspend fun listIssueComments(token: String, pr: ParsedPlace, since: String?): List<GhNote> =
        listNotes(token, "/repos/${pr.owner}/${pr.repo}/issues/${pr.number}/comments?per_page=100${sinceQ(since)}", MAX_COMMENTS)

    internal suspend fun listReviewComments(token: String, pr: ParsedPlace, since: String?): List<GhNote> =
        listNotes(token, "/repos/${pr.owner}/${pr.repo}/pulls/${pr.number}/comments?per_page=100${sinceQ(since)}", MAX_COMMENTS)

    /**
     * The reviews endpoint is called without a since parameter, so filtering happens here by
     * string comparison; a review with no timestamp compares as "" and is dropped whenever since
     * is set.
     */
    private suspend fun listReviews(token: String, pr: ParsedPlace, since: String?): List<GhNote> {
        val rows = listNotes(token, "/repos/${pr.owner}/${pr.repo}/pulls/${pr.number}/reviews?per_page=100", MAX_REVIEWS)
        if (since == null) return rows
        return rows.filter { (it.at ?: "") > since }
    }

    /**
     * Uses page numbers rather than Link headers, reading at most 5 pages and ending early once a
     * page holds fewer than 100 rows.
     */
    private suspend fun listCommits(token: String, pr: ParsedPlace, since: String?): List<GhCommitRow> {
        val out = ArrayList<GhCommitRow>()
        var page = 1
        while (page <= 5 && out.size < MAX_COMMITS) {
            val arr = githubJsonArray(
                token,
                "/repos/${pr.owner}/${pr.repo}/pulls/${pr.number}/commits?per_page=100&page=$page"
            ) ?: break
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val commit = row.optJSONObject("commit")
                // The committer date is preferred over the author date.
                val at = commit?.optJSONObject("committer")?.optStringOrNull("date")
                    ?: commit?.optJSONObject("author")?.optStringOrNull("date")
                // Commits with no date are kept even when since is set.
                if (since != null && at != null && at <= since) continue
                // Only the first line of the commit message is kept.
                val message = commit?.optString("message", "")
                    ?.substringBefore('\n')
                    ?.trim() ?: ""
                if (message.isEmpty()) continue
                out.add(
                    GhCommitRow(
                        login = row.optJSONObject("author")?.optStringOrNull("login")
                            ?: commit?.optJSONObject("author")?.optStringOrNull("name"),
                        message = message,
                        date = at,
                    )
                )
            }
            if (arr.length() < 100) break
            page += 1
        }
        return out
    }

    /**
     * lastTs "0" fails isIsoTimestamp, so if it is passed back as oldest it is treated as having
     * no checkpoint.
     */
    private fun emptyPull(placeId: String, selfLogin: String, selfName: String): GithubPullPage = GithubPullPage(
        status = "ok",
        placeId = placeId,
        title = placeId,
        url = "",
        messages = emptyList(),
        activeTopics = emptyList(),
        lastTs = "0",
        selfLogin = selfLogin,
        selfName = selfName,
    )

    /**
     * Uses the single installation from metadata when it is positive, otherwise every installation
     * the token can see. Repositories are de-duplicated case-insensitively, keeping the first
     * seen, and the id falls back to the full name.
     */
    suspend fun listAvailableRepos(token: String, metadata: Map<String, Any?>): List<RepoRef> {
        val installationId = metadataInt(metadata, "github_installation_id")?.takeIf { it > 0 }
        val installationIds = installationId?.let { listOf(it) } ?: listInstallationIds(token)
        val listed = ArrayList<RepoRef>()
        val seen = mutableSetOf<String>()
        for (id in installationIds) {
            for (row in listInstallationRepos(token, id)) {
                val full = row["full_name"] as? String ?: continue
                val key = full.lowercase()
                if (!seen.add(key)) continue
                listed += RepoRef(
                    id = row["id"]?.toString() ?: full,
                    fullName = full,
                    isPrivate = row["private"] as? Boolean ?: false,
                )
            }
        }
        return listed.sortedWith(GithubAPIClientListAvailableReposByFullNameComparator())
    }

    /**
     * Repositories stored in metadata take precedence; the API is only queried when the stored set
     * is empty.
     */
    suspend fun resolveCredential(token: String, metadata: Map<String, Any?>): ResolveResult {
        val login = metadataString(metadata, "github_login") ?: ""
        val name = metadataString(metadata, "github_name") ?: login
        var repos = repoSet(metadata["github_repos"])
        val installationId = metadataInt(metadata, "github_installation_id")?.takeIf { it > 0 }
        val metadataPatch: Map<String, Any>?
        if (repos.isEmpty()) {
            val installationIds = installationId?.let { listOf(it) } ?: listInstallationIds(token)
            val listed = ArrayList<Map<String, Any>>()
            for (id in installationIds) {
                listed.addAll(listInstallationRepos(token, id))
            }
            repos = listed.mapNotNull { (it["full_name"] as? String)?.lowercase() }.toSet()
            // A lookup that found nothing gives no patch, so an empty list is never written back.
            metadataPatch = if (listed.isNotEmpty()) mapOf("github_repos" to listed) else null
        } else {
            metadataPatch = null
        }
        return ResolveResult(Credential(token, login, name, repos, installationId), metadataPatch)
    }

    /**
     * Reads a single page of up to 100 installations.
     */
    private suspend fun listInstallationIds(token: String): List<Int> {
        val root = githubJson(token, "/user/installations?per_page=100") ?: return emptyList()
        val arr = root.optJSONArray("installations") ?: return emptyList()
        val out = ArrayList<Int>()
        for (i in 0 until arr.length()) {
            // optInt gives 0 for a missing or non-numeric id, and non-positive ids are ignored.
            val id = arr.optJSONObject(i)?.optInt("id", 0) ?: continue
            if (id > 0) out += id
        }
        return out
    }

    /**
     * Reads at most 10 pages of 100 repositories, ending early on a short page or any failed
     * request.
     */
    private suspend fun listInstallationRepos(token: String, installationId: Int): List<Map<String, Any>> {
        val out = ArrayList<Map<String, Any>>()
        var page = 1
        while (page <= 10) {
            val root = githubJson(
                token,
                "/user/installations/$installationId/repositories?per_page=100&page=$page"
            ) ?: break
            val arr = root.optJSONArray("repositories") ?: break
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                // Rows without an id or a full_name are skipped.
                val id = row.opt("id") ?: continue
                val full = row.optString("full_name", "")
                if (full.isEmpty()) continue
                out += mapOf(
                    "id" to id,
                    "full_name" to full,
                    "private" to row.optBoolean("private", false),
                )
            }
            if (arr.length() < 100) break
            page += 1
        }
        return out
    }

    /**
     * Reads at most 3 pages, so one query yields at most 300 items; any failed or malformed page
     * ends the search with what has been collected.
     */
    private suspend fun searchIssues(token: String, query: String): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        var page = 1
        while (page <= 3) {
            val raw = githubRaw(
                token,
                "${apiBase()}/search/issues?q=${URLEncoder.encode(query, "UTF-8")}&per_page=100&page=$page"
            ) ?: break
            val data = runCatching { JSONObject(raw) }.getOrNull() ?: break
            val items = data.optJSONArray("items") ?: break
            for (i in 0 until items.length()) {
                out += items.optJSONObject(i) ?: continue
            }
            if (items.length() < 100) break
            page += 1
        }
        return out
    }

    /**
     * take(10) keeps only the yyyy-MM-dd part of the lookback instant for the updated qualifier.
     * The four queries overlap, so results are keyed by place id in insertion order, and the first
     * label seen wins. Each pair is the place id and a label made of the id followed by the title.
     */
    suspend fun searchRelatedPrs(cred: Credential): List<Pair<String, String>> {
        val since = isoDaysAgo(SEARCH_DAYS).take(10)
        val queries = listOf(
            "is:pr involves:${cred.login} updated:>=$since",
            "is:pr is:open involves:${cred.login}",
            "is:pr review-requested:${cred.login}",
            "is:pr reviewed-by:${cred.login} updated:>=$since",
        )
        val seen = linkedMapOf<String, Pair<String, String>>()
        for (query in queries) {
            for (item in searchIssues(cred.token, query)) {
                val fullName = repoFullName(item) ?: continue
                val number = item.optInt("number", 0)
                if (number == 0) continue
                // The repository filter is applied only when the credential lists repositories.
                if (cred.repos.isNotEmpty() && !cred.repos.contains(fullName.lowercase())) continue
                val placeId = "$fullName#$number"
                if (seen.containsKey(placeId)) continue
                val title = item.optString("title", "")
                seen[placeId] = placeId to (if (title.isEmpty()) placeId else "$placeId $title")
            }
        }
        return seen.values.toList()
    }

    /**
     * Digit runs too long for Int give number 0 rather than failing.
     */
    private fun parsePlaceId(id: String): ParsedPlace? {
        val match = Regex("^([^/#]+)/([^/#]+)#(\\d+)$").find(id) ?: return null
        return ParsedPlace(
            owner = match.groupValues[1],
            repo = match.groupValues[2],
            number = match.groupValues[3].toIntOrNull() ?: 0,
        )
    }

    suspend fun pullPullRequest(cred: Credential, placeId: String, oldest: String): GithubPullPage {
        val pr = parsePlaceId(placeId) ?: return emptyPull(placeId, cred.login, cred.name)
        // A stored checkpoint (not the default lookback) means only events newer than it are sent.
        val isCheckpoint = isIsoTimestamp(oldest) && !isFloor(oldest)
        // With no checkpoint, since stays null and every list call fetches full history.
        val since = if (isCheckpoint) oldest else null
        // If the pull request itself cannot be read, an empty page is returned before any list
        // call is made.
        val pull = githubJson(
            cred.token,
            "/repos/${pr.owner}/${pr.repo}/pulls/${pr.number}"
        ) ?: return emptyPull(placeId, cred.login, cred.name)
        val issue = listIssueComments(cred.token, pr, since)
        val review = listReviewComments(cred.token, pr, since)
        val reviews = listReviews(cred.token, pr, since)
        val commits = listCommits(cred.token, pr, since)

        val title = pull.optString("title", "")
        // Title and body are merged into one "desc" message.
        val fullDesc = stripMd("$title\n\n${pull.optString("body", "")}".trim())

        val all = ArrayList<SlackDraftMessage>()
        if (fullDesc.isNotEmpty()) {
            val author = pull.optJSONObject("user")?.optStringOrNull("login")
            all += SlackDraftMessage(
                user = author,
                name = author ?: "author",
                text = fullDesc,
                ts = pull.optStringOrNull("created_at") ?: pull.optStringOrNull("updated_at"),
                kind = "desc",
            )
        }
        for (c in commits) {
            all += SlackDraftMessage(
                user = c.login,
                name = c.login ?: "commit",
                text = c.message,
                ts = c.date,
                kind = "commit",
            )
        }
        for (c in issue + review) {
            all += SlackDraftMessage(
                user = c.login,
                name = c.login ?: "comment",
                text = c.body,
                ts = c.at,
                kind = "comment",
            )
        }
        for (r in reviews) {
            all += SlackDraftMessage(
                user = r.login,
                name = r.login ?: "review",
                text = r.body,
                ts = r.at,
                kind = "review",
            )
        }
        // Sorts by timestamp text; messages with no timestamp sort first, and sortBy keeps equal
        // keys in their original order.
        if (all.size > 1) all.sortBy { it.ts ?: "" }

        // Under a checkpoint, a new event must be a non-description message strictly later than
        // oldest and with non-blank text.
        val newEvents = if (isCheckpoint) {
            all.filter { it.kind != "desc" && (it.ts ?: "") > oldest && it.text.trim().isNotEmpty() }
        } else {
            all
        }
        // The description is always placed ahead of the new events, whatever its own timestamp.
        val messages = if (isCheckpoint) all.filter { it.kind == "desc" } + newEvents else all
        // Nothing new returns no messages and keeps lastTs at oldest, so the checkpoint does not
        // move.
        if (isCheckpoint && newEvents.isEmpty()) {
            return GithubPullPage(
                status = "ok",
                placeId = placeId,
                title = title.ifEmpty { placeId },
                url = pull.optString("html_url", ""),
                messages = emptyList(),
                activeTopics = emptyList(),
                lastTs = oldest,
                selfLogin = cred.login,
                selfName = cred.name.ifEmpty { cred.login },
            )
        }
        // newEvents are a subset of messages, so listing both only repeats values. For example,
        // oldest 10:00, updated_at 11:00 and a comment at 10:30 give lastTs 11:00.
        val latest = listOf(oldest, pull.optStringOrNull("updated_at")) +
            messages.mapNotNull { it.ts } +
            newEvents.mapNotNull { it.ts }
        return GithubPullPage(
            status = "ok",
            placeId = placeId,
            title = title.ifEmpty { placeId },
            url = pull.optString("html_url", ""),
            messages = messages.filter { it.text.isNotEmpty() },
            activeTopics = emptyList(),
            lastTs = maxIso(latest),
            selfLogin = cred.login,
            selfName = cred.name.ifEmpty { cred.login },
        )
    }
}
