// Stand-in for Jira Cloud's REST API v3 behind Atlassian's gateway (https://api.atlassian.com/ex/jira/<cloudId>/…),
// for tests and local runs: the endpoints JiraAPIClient and TopicHistoryClient call — project search, JQL search
// (POST /search/jql with nextPageToken paging), an issue and its comments (startAt/maxResults paging) — over
// sites, projects, issues and comments loaded with addProject/addIssue/comment/watch. JQL is evaluated for real:
// AND/OR/NOT, parentheses, =, !=, ~, in, not in, >=, >, <=, < on project, key, summary, description, text, status,
// resolution, assignee, reporter, commenter, watcher, created, updated, with currentUser(), EMPTY and relative
// dates (-14d, -2w, -3h, -30m); ORDER BY created|updated ASC|DESC. Tokens are those the backend stand-in minted
// for "jira" (stubs.backend.VendorTokens); the token's account `jira_account_id` is currentUser().
// Times are sent as Jira does: "2024-01-15T10:30:00.000+0000". Descriptions and comments are ADF documents.
package stubs.jira

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import stubs.backend.VendorTokens
import stubs.backend.obj
import stubs.backend.serveOnLoopback

object JiraStub {
    private class Person(val accountId: String, val name: String)
    private class Comment(val id: Int, val author: Person, val body: String, val created: Instant)
    private class Issue(
        val cloudId: String, val key: String, val summary: String, val description: String, var status: String,
        var resolved: Boolean, var assignee: Person?, val reporter: Person, val created: Instant,
    ) {
        val comments = ArrayList<Comment>()
        val watchers = mutableSetOf<String>()
        var touched: Instant = created
        val project: String get() = key.substringBefore('-')
    }

    private class JiraError(val status: Int, message: String) : Exception(message)

    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC)
    private var baseUrl: String? = null
    private val people = LinkedHashMap<String, Person>()
    private val projects = LinkedHashMap<Pair<String, String>, Pair<String, String>>()
    private val issues = ArrayList<Issue>()

    /** Starts the server once per JVM; its base URL, for `threadpool.jira.url`. */
    @Synchronized
    fun start(): String = baseUrl ?: serveOnLoopback("jira", "/ex/jira/") { serve(it) }.also { baseUrl = it }

    @Synchronized
    fun addPerson(accountId: String, name: String) {
        people[accountId] = Person(accountId, name)
    }

    @Synchronized
    fun addProject(cloudId: String, key: String, name: String) {
        projects[cloudId to key] = "${10000 + projects.size}" to name
    }

    /** An issue of project KEY (from [key] "KEY-n"); people are account ids given to addPerson. */
    @Synchronized
    fun addIssue(
        cloudId: String, key: String, summary: String, description: String, reporter: String, created: String,
        assignee: String? = null, status: String = "To Do", resolved: Boolean = false,
    ) {
        issues += Issue(cloudId, key, summary, description, status, resolved, assignee?.let(::person), person(reporter), Instant.parse(created))
    }

    @Synchronized
    fun comment(cloudId: String, key: String, author: String, body: String, at: String) {
        val issue = issue(cloudId, key)
        issue.comments += Comment(10000 + issue.comments.size, person(author), body, Instant.parse(at))
        issue.touched = maxOf(issue.touched, Instant.parse(at))
    }

    @Synchronized
    fun watch(cloudId: String, key: String, accountId: String) {
        issue(cloudId, key).watchers += accountId
    }

    private fun person(id: String) = people[id] ?: Person(id, id)

    private fun issue(cloudId: String, key: String) =
        issues.firstOrNull { it.cloudId == cloudId && it.key == key } ?: throw JiraError(404, "Issue does not exist or you do not have permission to see it.")

    private fun serve(ex: HttpExchange) {
        val (status, answer) = try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
            val text = ex.requestBody.readBytes().decodeToString()
            synchronized(this) {
                if (!VendorTokens.valid("jira", token)) throw JiraError(401, "Unauthorized")
                val me = VendorTokens.account("jira", token)?.get("jira_account_id")?.toString()
                val parts = ex.requestURI.path.removePrefix("/ex/jira/").split('/')
                val cloudId = parts[0]
                // A cloud id counts as a site only once addProject has given it a project. A site
                // with no projects therefore answers 404 here, while Jira's gateway serves any
                // existing site, with or without projects.
                if (projects.keys.none { it.first == cloudId }) throw JiraError(404, "Site not found")
                200 to route(cloudId, parts.drop(1).joinToString("/"), ex.requestMethod, query,
                    if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject, me)
            }
        } catch (e: JiraError) {
            e.status to obj("errorMessages" to listOf(e.message))
        } catch (e: IllegalArgumentException) {
            400 to obj("errorMessages" to listOf(e.message))
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(cloudId: String, path: String, method: String, q: Map<String, String>, body: JsonObject, me: String?): JsonObject {
        val issueRe = Regex("^rest/api/3/issue/([^/]+)(/comment)?$")
        return when {
            path == "rest/api/3/project/search" && method == "GET" -> {
                val rows = projects.filterKeys { it.first == cloudId }.map { (k, v) -> obj("id" to v.first, "key" to k.second, "name" to v.second) }
                val startAt = q["startAt"]?.toIntOrNull() ?: 0
                val max = (q["maxResults"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
                obj("startAt" to startAt, "maxResults" to max, "total" to rows.size,
                    "isLast" to (startAt + max >= rows.size), "values" to rows.drop(startAt).take(max))
            }
            // The body's fields and expand lists are ignored, so every issue comes back with all
            // its fields. Jira's /search/jql returns only issue ids unless fields are asked for.
            path == "rest/api/3/search/jql" && method == "POST" -> {
                val jql = (body["jql"] as? JsonPrimitive)?.contentOrNull ?: throw IllegalArgumentException("jql required")
                val rows = Jql(jql, me).run(issues.filter { it.cloudId == cloudId })
                val from = (body["nextPageToken"] as? JsonPrimitive)?.contentOrNull?.removePrefix("p")?.toIntOrNull() ?: 0
                val max = ((body["maxResults"] as? JsonPrimitive)?.intOrNull ?: 50).coerceIn(1, 100)
                val next = if (from + max < rows.size) "p${from + max}" else null
                obj("issues" to rows.drop(from).take(max).map { issueJson(it) }, "nextPageToken" to next, "isLast" to (next == null))
            }
            issueRe.matches(path) && method == "GET" -> {
                val m = issueRe.find(path)!!.groupValues
                // The fields and expand query parameters are ignored here, so the whole issue is
                // always returned, whereas Jira returns only the fields asked for.
                val issue = issue(cloudId, URLDecoder.decode(m[1], "UTF-8"))
                if (m[2].isEmpty()) return issueJson(issue)
                val all = if (q["orderBy"]?.startsWith("-") == true) issue.comments.sortedByDescending { it.created } else issue.comments.sortedBy { it.created }
                val startAt = q["startAt"]?.toIntOrNull() ?: 0
                val max = (q["maxResults"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
                // Comments cannot be edited here, so updated always repeats created; Jira reports
                // the time of the last edit.
                obj("startAt" to startAt, "maxResults" to max, "total" to all.size, "comments" to all.drop(startAt).take(max).map { c ->
                    obj("id" to "${c.id}", "author" to personJson(c.author), "body" to adf(c.body), "created" to TIME.format(c.created), "updated" to TIME.format(c.created))
                })
            }
            else -> throw JiraError(404, "No resource found")
        }
    }

    /**
     * Resolution is only a flag here, so a resolved issue always reports the resolution name Done.
     * In Jira an issue can hold any of the site's resolutions, such as Won't Do or Duplicate.
     */
    private fun issueJson(i: Issue): JsonObject = obj(
        "id" to "${issues.indexOf(i) + 10000}", "key" to i.key,
        "fields" to obj(
            "summary" to i.summary, "description" to adf(i.description),
            "status" to obj("name" to i.status), "resolution" to if (i.resolved) obj("name" to "Done") else null,
            "assignee" to i.assignee?.let(::personJson), "reporter" to personJson(i.reporter),
            "created" to TIME.format(i.created), "updated" to TIME.format(i.touched),
        ),
    )

    private fun personJson(p: Person) = obj("accountId" to p.accountId, "displayName" to p.name)

    // A plain text as an ADF document: one paragraph per line.
    private fun adf(text: String): JsonObject = obj("type" to "doc", "version" to 1, "content" to text.lines().map {
        obj("type" to "paragraph", "content" to listOf(obj("type" to "text", "text" to it)))
    })

    /** A JQL query over issues, for the caller [me]. */
    private class Jql(text: String, private val me: String?) {
        private val tokens = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|!=|>=|<=|!~|[=~<>(),]|[^\\s=~<>(),!]+")
            .findAll(text).map { it.value }.toList()
        private var pos = 0

        fun run(all: List<Issue>): List<Issue> {
            val filter = if (peekIs("ORDER")) { { _: Issue -> true } } else or()
            var rows = all.filter(filter)
            rows = rows.sortedByDescending { it.touched }
            if (peekIs("ORDER")) {
                pos += 2
                val field = next().lowercase()
                val desc = !peekIs("ASC").also { if (it || peekIs("DESC")) pos++ }
                // Only one sort field is read, and only created is honoured: any other field, key
                // included, sorts by updated. A second field after a comma ends in a 400. Jira
                // sorts by many fields, several at once, and rejects fields it cannot sort by.
                val key: (Issue) -> Instant = if (field == "created") { i -> i.created } else { i -> i.touched }
                rows = if (desc) rows.sortedByDescending(key) else rows.sortedBy(key)
            }
            if (pos < tokens.size) throw IllegalArgumentException("Error in the JQL Query: unexpected '${tokens[pos]}'")
            return rows
        }

        private fun peekIs(word: String) = tokens.getOrNull(pos)?.equals(word, ignoreCase = true) == true
        private fun next(): String = tokens.getOrNull(pos++) ?: throw IllegalArgumentException("Error in the JQL Query: unexpected end")
        private fun expect(t: String) { if (!next().equals(t, ignoreCase = true)) throw IllegalArgumentException("Error in the JQL Query: expected $t") }

        private fun or(): (Issue) -> Boolean {
            var left = and()
            while (peekIs("OR")) { pos++; val l = left; val r = and(); left = { l(it) || r(it) } }
            return left
        }

        private fun and(): (Issue) -> Boolean {
            var left = unary()
            while (peekIs("AND")) { pos++; val l = left; val r = unary(); left = { l(it) && r(it) } }
            return left
        }

        private fun unary(): (Issue) -> Boolean {
            if (peekIs("NOT")) { pos++; val e = unary(); return { !e(it) } }
            if (peekIs("(")) { pos++; val e = or(); expect(")"); return e }
            return clause()
        }

        private fun clause(): (Issue) -> Boolean {
            val field = next().lowercase()
            var op = next().lowercase()
            if (op == "not") { expect("in"); op = "not in" }
            val values = if (op == "in" || op == "not in") {
                expect("(")
                val list = ArrayList<String>()
                while (!peekIs(")")) { list += value(); if (peekIs(",")) pos++ }
                pos++
                list
            } else listOf(value())
            return { issue -> test(issue, field, op, values) }
        }

        private fun value(): String {
            val t = next()
            if (t.equals("currentUser", ignoreCase = true) && peekIs("(")) { pos += 2; return me ?: "" }
            return t.trim('"', '\'')
        }

        private fun test(i: Issue, field: String, op: String, values: List<String>): Boolean {
            if (field == "created" || field == "updated") {
                val at = if (field == "created") i.created else i.touched
                val v = time(values[0])
                return when (op) { ">=" -> !at.isBefore(v); ">" -> at.isAfter(v); "<=" -> !at.isAfter(v); "<" -> at.isBefore(v); else -> at == v }
            }
            val have: List<String?> = when (field) {
                "project" -> listOf(i.project)
                "key", "issuekey" -> listOf(i.key)
                "summary" -> listOf(i.summary)
                "description" -> listOf(i.description)
                "text" -> listOf(i.summary, i.description) + i.comments.map { it.body }
                "status" -> listOf(i.status)
                "resolution" -> listOf(if (i.resolved) "Done" else null)
                "assignee" -> listOf(i.assignee?.accountId)
                "reporter" -> listOf(i.reporter.accountId)
                "commenter" -> i.comments.map { it.author.accountId }
                "watcher" -> i.watchers.toList()
                else -> throw IllegalArgumentException("Field '$field' does not exist or you do not have permission to view it.")
            }
            fun eq(h: String?, v: String) = when {
                v.equals("EMPTY", true) || v.equals("null", true) || (field == "resolution" && v.equals("Unresolved", true)) -> h == null
                else -> h != null && h.equals(v, ignoreCase = true)
            }
            // For ~, each query word is tested as a case-insensitive substring with * removed, so
            // "log" matches "login"; Jira's text search compares whole indexed words instead. For
            // !~, the whole value is tested as one substring.
            return when (op) {
                "=" -> have.any { h -> eq(h, values[0]) }
                "!=" -> have.none { h -> eq(h, values[0]) }
                "in" -> values.any { v -> have.any { h -> eq(h, v) } }
                "not in" -> values.none { v -> have.any { h -> eq(h, v) } }
                "~" -> values[0].split(Regex("\\s+")).filter { it.isNotEmpty() }.all { w -> have.any { it?.contains(w.trim('*'), true) == true } }
                "!~" -> have.none { it?.contains(values[0], true) == true }
                else -> throw IllegalArgumentException("Error in the JQL Query: operator '$op' is not supported for '$field'")
            }
        }

        // "-14d", "-2w", "-3h", "-30m", "2024-01-15", "2024/01/15 10:30" or an ISO instant.
        private fun time(v: String): Instant {
            Regex("^(-?\\d+)([wdhm])$").find(v)?.let { m ->
                val n = m.groupValues[1].toLong()
                val unit = mapOf("w" to ChronoUnit.WEEKS, "d" to ChronoUnit.DAYS, "h" to ChronoUnit.HOURS, "m" to ChronoUnit.MINUTES)[m.groupValues[2]]!!
                return Instant.now().plus(n * (if (unit == ChronoUnit.WEEKS) 7 else 1), if (unit == ChronoUnit.WEEKS) ChronoUnit.DAYS else unit)
            }
            runCatching { return Instant.parse(v) }
            val d = v.replace('/', '-')
            // Dates without a zone are read as UTC here, whereas Jira reads them in the searching
            // user's time zone.
            return Instant.parse(if (d.length > 10) "${d.replace(' ', 'T')}:00Z" else "${d}T00:00:00Z")
        }
    }
}
