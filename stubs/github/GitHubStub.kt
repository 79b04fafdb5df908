// Stand-in for the GitHub REST API (https://api.github.com), for tests and local runs: the endpoints
// GithubAPIClient and TopicHistoryClient call — the user's app installations and their repositories, issue
// search (is:, involves:, author:, review-requested:, reviewed-by:, repo:, updated: and words), a pull request,
// its issue comments, review comments, reviews and commits — over repos, PRs and events loaded with
// addRepo/addPullRequest/comment/reviewComment/review/commit. Tokens are those the backend stand-in minted for
// "github" (stubs.backend.VendorTokens). Paging is GitHub's: `per_page`/`page` and a `Link: <…>; rel="next"` header;
// `since` keeps comments updated at or after it.
package stubs.github

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import stubs.backend.VendorTokens
import stubs.backend.json
import stubs.backend.obj
import stubs.backend.serveOnLoopback

/**
 * Holds repositories and pull requests with their comments, reviews and commits in memory, and
 * answers GitHub REST paths from a loopback server. Each request must carry a token VendorTokens
 * accepts for "github". The loaders and the handler share one lock, so data added between requests
 * shows in the next response.
 */
object GitHubStub {
    private class Repo(val id: Int, val fullName: String, val private: Boolean, val installationId: Int)
    private class Event(val login: String, val body: String, val at: String)
    private class Pull(
        val repo: String, val number: Int, val title: String, val body: String, val author: String,
        val createdAt: String, var open: Boolean, val reviewRequested: MutableList<String>,
    ) {
        val comments = ArrayList<Event>()
        val reviewComments = ArrayList<Event>()
        val reviews = ArrayList<Event>()
        val commits = ArrayList<Event>()
        val updatedAt: String get() = (listOf(createdAt) + (comments + reviewComments + reviews + commits).map { it.at }).max()
        val involved: Set<String> get() = (listOf(author) + reviewRequested + (comments + reviewComments + reviews).map { it.login }).toSet()
    }

    private class Answer(val status: Int, val body: JsonElement, val link: String? = null)
    private class GitHubError(val status: Int, message: String) : Exception(message)

    private var baseUrl: String? = null
    private val repos = LinkedHashMap<String, Repo>()
    private val pulls = ArrayList<Pull>()

    /** Starts the server once per JVM; its base URL, for `threadpool.github.url`. */
    @Synchronized
    fun start(): String = baseUrl ?: serveOnLoopback("github", "/") { serve(it) }.also { baseUrl = it }

    /** A repository the app is installed on ([installationId]), "owner/name". */
    @Synchronized
    fun addRepo(fullName: String, private: Boolean = false, installationId: Int = 1) {
        repos[fullName] = Repo(repos.size + 1, fullName, private, installationId)
    }

    @Synchronized
    fun addPullRequest(
        repo: String, number: Int, title: String, body: String, author: String, createdAt: String,
        open: Boolean = true, reviewRequested: List<String> = emptyList(),
    ) {
        pulls += Pull(repo, number, title, body, author, createdAt, open, reviewRequested.toMutableList())
    }

    @Synchronized fun comment(repo: String, number: Int, login: String, body: String, at: String) { pull(repo, number).comments += Event(login, body, at) }
    @Synchronized fun reviewComment(repo: String, number: Int, login: String, body: String, at: String) { pull(repo, number).reviewComments += Event(login, body, at) }
    @Synchronized fun review(repo: String, number: Int, login: String, body: String, at: String) { pull(repo, number).reviews += Event(login, body, at) }
    @Synchronized fun commit(repo: String, number: Int, login: String, message: String, at: String) { pull(repo, number).commits += Event(login, message, at) }

    private fun pull(repo: String, number: Int): Pull =
        pulls.firstOrNull { it.repo == repo && it.number == number } ?: throw GitHubError(404, "Not Found")

    private fun serve(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val answer = try {
            // Only a Bearer prefix is stripped, so the token scheme GitHub also accepts fails with
            // 401 here.
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
            synchronized(this) {
                if (!VendorTokens.valid("github", token)) throw GitHubError(401, "Bad credentials")
                route(ex.requestURI.path.trimEnd('/').split('/').drop(1), query, ex.requestURI.path)
            }
        } catch (e: GitHubError) {
            Answer(e.status, obj("message" to e.message))
        }
        val bytes = answer.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        answer.link?.let { ex.responseHeaders.add("Link", it) }
        ex.sendResponseHeaders(answer.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(p: List<String>, q: Map<String, String>, path: String): Answer = when {
        p == listOf("user", "installations") -> {
            val ids = repos.values.map { it.installationId }.distinct()
            Answer(200, obj("total_count" to ids.size, "installations" to ids.map { obj("id" to it) }))
        }
        p.size == 4 && p[0] == "user" && p[1] == "installations" && p[3] == "repositories" -> {
            val rows = repos.values.filter { it.installationId.toString() == p[2] }
            val (slice, link) = page(rows, q, path)
            Answer(200, obj("total_count" to rows.size, "repositories" to slice.map {
                obj("id" to it.id, "full_name" to it.fullName, "private" to it.private)
            }), link)
        }
        p == listOf("search", "issues") -> {
            val rows = search(q["q"].orEmpty())
            val (slice, link) = page(rows, q, path)
            Answer(200, obj("total_count" to rows.size, "incomplete_results" to false, "items" to slice.map { pr ->
                obj("repository_url" to "$baseUrl/repos/${pr.repo}", "html_url" to htmlUrl(pr), "number" to pr.number,
                    "title" to pr.title, "body" to pr.body, "user" to obj("login" to pr.author),
                    "state" to if (pr.open) "open" else "closed", "updated_at" to pr.updatedAt,
                    "pull_request" to obj("url" to "$baseUrl/repos/${pr.repo}/pulls/${pr.number}"))
            }), link)
        }
        p.size >= 5 && p[0] == "repos" && (p[3] == "pulls" || p[3] == "issues") -> {
            val pr = pull("${p[1]}/${p[2]}", p[4].toIntOrNull() ?: throw GitHubError(404, "Not Found"))
            // A bare issues/{number} becomes "issues/" and gets 404, although GitHub also serves
            // pull requests at that path.
            when (p.drop(5).joinToString("/").let { "${p[3]}/$it" }) {
                "pulls/" -> Answer(200, obj("number" to pr.number, "title" to pr.title, "body" to pr.body,
                    "user" to obj("login" to pr.author), "state" to if (pr.open) "open" else "closed",
                    "created_at" to pr.createdAt, "updated_at" to pr.updatedAt, "html_url" to htmlUrl(pr)))
                "issues/comments" -> notes(pr.comments, q, path, "updated_at", since = true)
                "pulls/comments" -> notes(pr.reviewComments, q, path, "updated_at", since = true)
                "pulls/reviews" -> notes(pr.reviews, q, path, "submitted_at", since = false)
                "pulls/commits" -> {
                    val (slice, link) = page(pr.commits.sortedBy { it.at }, q, path)
                    // Each sha is the commit's 1-based place in time order, zero-padded to 40 hex
                    // digits, so adding an earlier commit shifts every later sha.
                    Answer(200, json(slice.mapIndexed { i, c ->
                        obj("sha" to "%040x".format(i + 1), "author" to obj("login" to c.login),
                            "commit" to obj("message" to c.body, "author" to obj("name" to c.login, "date" to c.at),
                                "committer" to obj("name" to c.login, "date" to c.at)))
                    }), link)
                }
                else -> throw GitHubError(404, "Not Found")
            }
        }
        else -> throw GitHubError(404, "Not Found")
    }

    private fun notes(rows: List<Event>, q: Map<String, String>, path: String, timeKey: String, since: Boolean): Answer {
        val from = q["since"]?.takeIf { since }?.let { Instant.parse(it) }
        val kept = rows.filter { from == null || !Instant.parse(it.at).isBefore(from) }.sortedBy { it.at }
        val (slice, link) = page(kept, q, path)
        return Answer(200, json(slice.map { obj("user" to obj("login" to it.login), "body" to it.body, timeKey to it.at, "created_at" to it.at) }), link)
    }

    private fun htmlUrl(pr: Pull) = "https://github.com/${pr.repo}/pull/${pr.number}"

    // Qualifiers: is:pr|issue|open|closed, involves:, author:, review-requested:, reviewed-by:, repo:,
    // updated:>=|>|<=|<date; other words must appear in the title or body. Newest update first.
    private fun search(query: String): List<Pull> {
        var rows = pulls.toList()
        for (term in query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val key = term.substringBefore(':', "")
            val value = term.substringAfter(':')
            rows = when (key) {
                "is" -> when (value) {
                    "pr" -> rows
                    "issue" -> emptyList()
                    "open" -> rows.filter { it.open }
                    "closed" -> rows.filter { !it.open }
                    else -> rows
                }
                "involves" -> rows.filter { value in it.involved }
                "author" -> rows.filter { it.author == value }
                "review-requested" -> rows.filter { value in it.reviewRequested }
                "reviewed-by" -> rows.filter { pr -> pr.reviews.any { it.login == value } }
                "repo" -> rows.filter { it.repo.equals(value, ignoreCase = true) }
                "updated" -> {
                    val op = Regex("^(>=|<=|>|<)?(.*)$").find(value)!!.groupValues
                    // Only the date part is compared, so a time given in the qualifier is dropped,
                    // although GitHub honours it, and a range a..b acts as the single day a.
                    val day = op[2].take(10)
                    rows.filter {
                        val d = it.updatedAt.take(10)
                        when (op[1]) { ">=" -> d >= day; ">" -> d > day; "<=" -> d <= day; "<" -> d < day; else -> d == day }
                    }
                }
                else -> rows.filter { "${it.title} ${it.body}".contains(term, ignoreCase = true) }
            }
        }
        // Results always come newest update first and any sort or order parameter is ignored,
        // whereas GitHub sorts by best match unless sort is given.
        return rows.sortedByDescending { it.updatedAt }
    }

    private fun <T> page(rows: List<T>, q: Map<String, String>, path: String): Pair<List<T>, String?> {
        val perPage = (q["per_page"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val slice = rows.drop((page - 1) * perPage).take(perPage)
        if (page * perPage >= rows.size) return slice to null
        val rest = q.filterKeys { it != "page" }.entries.joinToString("") {
            "&${java.net.URLEncoder.encode(it.key, "UTF-8")}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
        }
        // Only a next link is sent; GitHub also adds first, prev and last links.
        return slice to "<$baseUrl$path?page=${page + 1}$rest>; rel=\"next\""
    }
}
