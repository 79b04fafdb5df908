/*
 * Answers Vertex AI's embedding predict route and its generateContent route on loopback without
 * any model. Any non-blank bearer token is accepted, and embeddings are normalised counts of
 * hashed words. generateContent picks a reply builder by a fixed phrase found in the prompt text,
 * then derives its JSON from that same text by word overlap and regular expressions. handle checks
 * the token, then the route and method, then raw control characters, and only then dispatches; any
 * exception becomes a 400 error object. Replies are deterministic: the same request always gives
 * the same body, unlike a sampled model.
 */
package stubs.vertex

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.math.sqrt
import stubs.backend.serveOnLoopback

/**
 * Stand-in for Google Vertex AI (what VertexClient calls), on 127.0.0.1:
 * - `…/models/text-embedding-004:predict`: a 768-dimension vector per instance, from hashed word counts,
 *   normalised, so texts sharing words are near.
 * - `…/models/<model>:generateContent`: a stand-in for the model. It tells from the prompt which JSON it asks for
 *   (title pass, detail pass, e-mail track, finalize, belong, same topic, topic-history agent, Ask / meeting answer,
 *   fact check, meeting summary) and builds it from the prompt's own content: topics grouped by shared words and
 *   titled from them, summaries and statements from the given lines, yes/no from word overlap, answers quoting
 *   the given topic cards, with a merge or split action when the question asks for one.
 * Every call needs an `Authorization: Bearer …` header (401 otherwise). No state is kept.
 */
object VertexStub {
    private var baseUrl: String? = null

    @Synchronized
    fun start(): String = baseUrl ?: serveOnLoopback("vertex", "/") { handle(it) }.also { baseUrl = it }

    /**
     * The project and location segments are not checked, so any values pass, whereas Vertex AI
     * rejects unknown projects and regions.
     */
    private val route = Regex("^/v1/projects/[^/]+/locations/[^/]+/publishers/google/models/([^/:]+):(predict|generateContent)$")

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
            val m = route.find(ex.requestURI.path)
            val request = ex.requestBody.readBytes().decodeToString()
            when {
                // Any non-blank bearer token passes here; Vertex AI validates the OAuth access
                // token.
                !header.startsWith("Bearer ") || header.removePrefix("Bearer ").isBlank() ->
                    401 to error(401, "Request is missing required authentication credential.")
                m == null || ex.requestMethod != "POST" -> 404 to error(404, "Not found: ${ex.requestURI.path}")
                // Like Google's parser (RFC 8259), a raw control character is not valid JSON.
                request.any { it < ' ' && it !in "\t\n\r" } -> 400 to error(400, "Invalid JSON payload received.")
                // For predict, only text-embedding-004 is served; the other embedding models
                // Vertex AI hosts answer 404 here.
                m.groupValues[2] == "predict" && m.groupValues[1] != "text-embedding-004" ->
                    404 to error(404, "Publisher model ${m.groupValues[1]} not found.")
                m.groupValues[2] == "predict" -> 200 to predict(Json.parseToJsonElement(request).jsonObject)
                else -> 200 to generate(Json.parseToJsonElement(request).jsonObject)
            }
        } catch (e: Exception) {
            400 to error(400, e.message ?: e.toString())
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, message: String) =
        buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }.toString()

    // ── Embeddings ──────────────────────────────────────────────────────
    private fun predict(req: JsonObject): String {
        // outputDimensionality is read, but task_type and every other instance or parameter field
        // is ignored. The reply also carries no statistics such as token counts, which Vertex AI
        // includes.
        val dim = req["parameters"]?.jsonObject?.get("outputDimensionality")?.jsonPrimitive?.content?.toInt() ?: 768
        return buildJsonObject {
            putJsonArray("predictions") {
                for (inst in req.getValue("instances").jsonArray) {
                    val text = inst.jsonObject["content"]?.jsonPrimitive?.content.orEmpty()
                    val v = DoubleArray(dim)
                    // Words are hashed into buckets, so texts come out near only when they share
                    // words. Synonyms and paraphrases stay far apart, unlike with Vertex AI's
                    // learned embeddings, and unrelated words can collide in one bucket.
                    for (w in tokens(text)) v[Math.floorMod(w.hashCode(), dim)] += 1.0
                    val norm = sqrt(v.sumOf { it * it }).takeIf { it > 0 } ?: 1.0
                    add(buildJsonObject {
                        putJsonObject("embeddings") {
                            putJsonArray("values") { v.forEach { add(it / norm) } }
                        }
                    })
                }
            }
        }.toString()
    }

    // ── The model ───────────────────────────────────────────────────────
    private fun generate(req: JsonObject): String {
        // Only the text parts of contents are read. systemInstruction, generationConfig
        // (responseSchema and temperature included) and tools are ignored, so instructions placed
        // in systemInstruction never reach the phrase checks below.
        val prompt = req.getValue("contents").jsonArray.joinToString("\n") { c ->
            c.jsonObject["parts"]?.jsonArray?.joinToString("\n") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() }.orEmpty()
        }
        // A prompt with none of these phrases ends in a 400 instead of a model reply. A prompt
        // with only the "Respond with valid JSON only." marker gets back, as its answer, the JSON
        // text that follows the marker in its own prompt.
        val answer: JsonElement = when {
            "Group the messages into work topics" in prompt || "Group the lines into work topics" in prompt -> titlePass(prompt)
            "Fill in details for this one topic" in prompt -> detailPass(prompt)
            "should TRACK this email" in prompt -> emailTrack(prompt)
            "Member summaries:" in prompt -> finalize(prompt)
            "belong on the SAME topic card" in prompt -> belong(prompt)
            "SAME work topic" in prompt -> same(prompt)
            "pick ONE per turn" in prompt -> agentTurn(prompt)
            "fact-check a meeting claim" in prompt -> factCheck(prompt)
            "using ONLY the topic cards" in prompt -> answerFromCards(prompt)
            "Summarize this meeting transcript" in prompt -> meetingSummary(prompt)
            "Respond with valid JSON only." in prompt -> Json.parseToJsonElement(prompt.substringAfter("Respond with valid JSON only.").trim())
            else -> throw IllegalArgumentException("The Vertex stand-in does not know what this prompt asks for")
        }
        // The reply has exactly one candidate, with finishReason STOP, and no usageMetadata or
        // safety ratings, which Vertex AI includes.
        return buildJsonObject {
            putJsonArray("candidates") {
                add(buildJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        putJsonArray("parts") { add(buildJsonObject { put("text", answer.toString()) }) }
                    }
                    put("finishReason", "STOP")
                })
            }
        }.toString()
    }

    /** One message line: `[ts|kind] who: text`, with the index of the title pass when present. */
    private data class Line(val index: Int?, val tag: String, val who: String, val text: String)

    private val lineRe = Regex("""^\s*(?:(\d+) )?\[([^\]]*)\](?: SEED_NEW_TOPIC)? ([^:\n]+): (.*)$""")
    private val keyRe = Regex("""\b[A-Z][A-Z0-9]{1,9}-\d+\b""")
    private val stop = setOf(
        "the", "and", "for", "with", "that", "this", "are", "was", "were", "will", "have", "has", "had", "you", "your",
        "our", "not", "but", "can", "what", "when", "who", "how", "why", "which", "does", "did", "from", "into", "about",
        "there", "their", "they", "them", "then", "than", "just", "also", "its", "it's", "all", "any", "get", "got",
        "let", "lets", "yes", "please", "thanks", "today", "tomorrow", "should", "would", "could", "been", "being", "some",
    )

    private fun tokens(text: String): List<String> =
        Regex("[a-z0-9][a-z0-9'-]*").findAll(text.lowercase()).map { it.value.trim('-', '\'') }
            .filter { it.length > 2 && it !in stop }.toList()

    private fun overlap(a: String, b: String): Set<String> = tokens(a).toSet() intersect tokens(b).toSet()

    /** Same work when they share a ticket key, two words, or half of the shorter text's words. */
    private fun near(a: String, b: String): Boolean {
        if ((keyRe.findAll(a).map { it.value }.toSet() intersect keyRe.findAll(b).map { it.value }.toSet()).isNotEmpty()) return true
        val shared = overlap(a, b).size
        val shorter = minOf(tokens(a).toSet().size, tokens(b).toSet().size)
        return shared >= 2 || (shorter > 0 && shared * 2 >= shorter)
    }

    private fun field(prompt: String, label: String): String =
        Regex("^\\s*" + Regex.escape(label) + "(.*)$", RegexOption.MULTILINE).find(prompt)?.groupValues?.get(1)?.trim().orEmpty()

    private fun lines(prompt: String, after: String): List<Line> =
        prompt.substringAfter(after).lines().mapNotNull { l ->
            lineRe.find(l)?.groupValues?.let { Line(it[1].toIntOrNull(), it[2], it[3].trim(), it[4].trim()) }
        }

    private fun me(prompt: String): String = Regex("You help (.+?)(?: with Slack id \\S+)? keep track").find(prompt)?.groupValues?.get(1).orEmpty()

    private fun clip(text: String, n: Int): String = text.replace(Regex("\\s+"), " ").trim().let { if (it.length <= n) it else it.take(n).trimEnd() + "…" }

    /** A 3–6 word title: the ticket key, then the words the texts use most. */
    private fun titleOf(texts: List<String>): String {
        val key = texts.firstNotNullOfOrNull { keyRe.find(it)?.value }
        val counts = texts.flatMap { tokens(it) }.filter { key == null || it != key.lowercase() }.groupingBy { it }.eachCount()
        val words = counts.entries.sortedByDescending { it.value }.take(4).map { it.key }
        val title = (listOfNotNull(key) + words).joinToString(" ")
        return title.replaceFirstChar { it.uppercase() }.ifEmpty { "Conversation" }
    }

    private fun kindOf(text: String): String? {
        val t = text.lowercase()
        return when {
            Regex("\\b(i will|i'll|i can take|on it)\\b").containsMatchIn(t) -> "commitment"
            Regex("\\b(agreed|decided|going with|let's go with|we will)\\b").containsMatchIn(t) -> "decision"
            Regex("\\b(can you|could you|please)\\b").containsMatchIn(t) || t.trimEnd().endsWith("?") -> "ask"
            Regex("\\b(i think|we should|i'd rather|not sure)\\b").containsMatchIn(t) -> "opinion"
            else -> null
        }
    }

    private fun strings(items: List<String>) = JsonArray(items.map { JsonPrimitive(it) })

    private fun titlePass(prompt: String): JsonElement {
        val items = lines(prompt, "(index").filter { it.index != null }
        val existing = Regex("existing_id=(\\S+) title=(.*?) keys=(.*)$", RegexOption.MULTILINE).findAll(prompt)
            .map { it.groupValues[1] to "${it.groupValues[2]} ${it.groupValues[3]}" }.toList()
        val groups = mutableListOf<MutableList<Line>>()
        for (item in items) {
            val home = groups.firstOrNull { g -> near(g.joinToString(" ") { it.text }, item.text) }
            if (home != null) home += item else groups += mutableListOf(item)
        }
        return buildJsonObject {
            put("n", groups.size)
            putJsonArray("topics") {
                for (g in groups) add(buildJsonObject {
                    put("title", titleOf(g.map { it.text }))
                    putJsonArray("i") { g.forEach { add(it.index) } }
                    if ("existing_id only if" in prompt) {
                        put("existing_id", existing.firstOrNull { near(it.second, g.joinToString(" ") { l -> l.text }) }?.first.orEmpty())
                    }
                })
            }
        }
    }

    private fun detailPass(prompt: String): JsonElement {
        val rows = lines(prompt, "in THIS topic:")
        val self = me(prompt)
        val isTs = { tag: String -> tag.matches(Regex("\\d+(\\.\\d+)?")) }
        val others = rows.filter { !it.who.equals(self, true) }
        val names = { text: String, who: String -> who.isNotEmpty() && text.contains(who.substringBefore(' '), true) }
        val needsMe = others.any { names(it.text, self) }
        // Blocked or waiting on/for someone: the user's own line naming another speaker, or another's naming the user.
        val waits = Regex("\\b(blocked|waiting (on|for))\\b", RegexOption.IGNORE_CASE)
        val blockedBy = rows.filter { self.isNotEmpty() && it.who.equals(self, true) && waits.containsMatchIn(it.text) }
            .flatMap { r -> others.map { it.who }.filter { names(r.text, it) } }.distinct()
        val blocking = others.filter { waits.containsMatchIn(it.text) && names(it.text, self) }.map { it.who }.distinct()
        return buildJsonObject {
            put("title", field(prompt, "Topic title (already decided):").ifEmpty { titleOf(rows.map { it.text }) })
            put("summary", rows.take(5).joinToString(" ") { "${it.who}: ${clip(it.text, 160).trimEnd('.')}." })
            put("attention", if (blockedBy.isNotEmpty()) "blocking_me" else if (needsMe) "needs_me" else "participated")
            put("entity_keys", strings(rows.flatMap { r -> keyRe.findAll(r.text).map { it.value }.toList() }.distinct()))
            putJsonArray("people") {
                others.groupBy { it.who }.forEach { (who, said) ->
                    add(buildJsonObject {
                        put("name", who); put("involvement", "in conversation")
                        put("last_at", said.last().tag.takeIf(isTs).orEmpty())
                    })
                }
            }
            put("blocked_by", strings(blockedBy))
            put("blocking", strings(blocking))
            putJsonArray("statements") {
                rows.forEach { r ->
                    val kind = kindOf(r.text) ?: return@forEach
                    add(buildJsonObject { put("who", r.who); put("when", r.tag.takeIf(isTs).orEmpty()); put("what", clip(r.text, 200)); put("kind", kind) })
                }
            }
            put("message_ts", strings(rows.map { it.tag }.filter(isTs)))
        }
    }

    private fun emailTrack(prompt: String): JsonElement {
        val text = (field(prompt, "Subject:") + " " + prompt.substringAfter("Lines:").substringBefore("JSON only:")).lowercase()
        val noise = listOf(
            "newsletter" to listOf("unsubscribe", "newsletter"), "promo" to listOf("% off", "sale", "promo", "offer"),
            "receipt" to listOf("receipt", "your order", "shipped"), "digest" to listOf("digest", "weekly summary"),
        ).firstOrNull { (_, words) -> words.any { it in text } }?.first
        return buildJsonObject { put("track", noise == null); put("reason", noise ?: "conversation") }
    }

    private fun finalize(prompt: String): JsonElement {
        val members = Regex("^\\s*\\[\\d+\\] (.*)$", RegexOption.MULTILINE).findAll(prompt.substringAfter("Member summaries:"))
            .map { it.groupValues[1].trim() }.toList()
        val sentences = members.flatMap { it.split(Regex("(?<=[.!?])\\s+")) }.map { it.trim() }.filter { it.isNotEmpty() }
            .fold(mutableListOf<String>()) { acc, s -> if (acc.none { overlap(it, s).size >= tokens(s).toSet().size }) acc += s; acc }
        val incoming = field(prompt, "This page's title:")
        val prior = field(prompt, "Prior title:").takeIf { it != "(new)" }.orEmpty()
        return buildJsonObject {
            put("title", prior.ifEmpty { incoming }.ifEmpty { titleOf(members) })
            put("summary", sentences.joinToString(" ").ifEmpty { incoming })
        }
    }

    private fun belong(prompt: String): JsonElement {
        val topic = field(prompt, "Topic title:") + " " + field(prompt, "Topic summary:")
        val item = field(prompt, "Candidate title:") + " " + field(prompt, "Candidate preview:")
        val yes = near(topic, item)
        return buildJsonObject {
            put("belong", yes)
            put("reason", if (yes) "shares ${overlap(topic, item).take(4).joinToString(", ")}" else "no shared work terms")
        }
    }

    private fun same(prompt: String): JsonElement = buildJsonObject {
        put("same", near(field(prompt, "A title:") + " " + field(prompt, "A notes:"), field(prompt, "B title:") + " " + field(prompt, "B notes:")))
    }

    private fun agentTurn(prompt: String): JsonElement {
        val steps = prompt.substringAfter("Prior steps:").lines().map { it.trim() }
        val hits = mutableListOf<Pair<String, String>>()
        var platform = ""
        for (s in steps) {
            Regex("^search (\\S+) q=").find(s)?.let { platform = it.groupValues[1] }
            Regex("^hit (\\S+)$").find(s)?.let { hits += platform to it.groupValues[1] }
        }
        val done = hits.map { it.second }.filter { id -> steps.any { it == "ingested $id" || it.startsWith("ingest skip $id:") || it.startsWith("ingest error $id:") } }
        hits.firstOrNull { it.second !in done }?.let { (p, id) ->
            return buildJsonObject { put("tool", "ingest_item"); put("platform", p); put("itemId", id) }
        }
        val searched = steps.mapNotNull { Regex("^(?:search )?([a-z]+)(?: q=|: not connected|: search cap)").find(it)?.groupValues?.get(1) }.toSet()
        val next = field(prompt, "Connected:").split(",").map { it.trim() }.map { if (it == "google") "gmail" else it }
            .firstOrNull { it in setOf("slack", "gmail", "github", "jira", "docs") && it !in searched }
        val keys = field(prompt, "Entity keys:").takeIf { it != "(none)" }.orEmpty()
        return if (next != null) {
            buildJsonObject { put("tool", "search_$next"); put("query", keys.ifEmpty { titleOf(listOf(field(prompt, "Topic:"))) }) }
        } else {
            buildJsonObject { put("tool", "finish"); put("summary", "Searched ${searched.joinToString(", ").ifEmpty { "nothing" }}; looked at ${done.size} items.") }
        }
    }

    private data class Card(
        val id: String, val title: String, val summary: String, val statements: List<List<String>>, val url: String,
        val threads: List<Pair<String, String>>,
    )

    private fun cards(prompt: String): List<Card> =
        Regex("^\\s*\\[\\d+\\] id=(\\S+)$", RegexOption.MULTILINE).findAll(prompt).toList().let { heads ->
            heads.mapIndexed { i, h ->
                val block = prompt.substring(h.range.last, heads.getOrNull(i + 1)?.range?.first ?: prompt.length)
                val statements = block.substringAfter("statements:", "").substringBefore("sources:").lines()
                    .map { it.trim() }.filter { it.startsWith("- ") && it.count { c -> c == '|' } >= 3 }
                    .map { it.removePrefix("- ").split(" | ", limit = 4).map(String::trim) }
                val url = Regex("https?://\\S+").find(block.substringAfter("sources:", ""))?.value.orEmpty()
                val threads = block.substringAfter("member threads:", "").substringBefore("statements:").lines()
                    .map { it.trim() }.filter { it.startsWith("- ") && " | " in it }
                    .map { it.removePrefix("- ").substringBefore(" | ").trim() to it.substringAfter(" | ").trim() }
                Card(h.groupValues[1], field(block, "title:"), field(block, "summary:").removeSuffix("(none)"), statements, url, threads)
            }
        }

    /** The cards that share words with [asked], best first, each with its closest statement (or its summary) to quote. */
    private fun cited(prompt: String, asked: String): List<Pair<Card, List<String>>> =
        cards(prompt).map { c -> c to overlap(asked, c.title + " " + c.summary + " " + c.statements.joinToString(" ") { it[3] }).size }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { (c, _) ->
                c to (c.statements.maxByOrNull { overlap(asked, it[3]).size }?.takeIf { overlap(asked, it[3]).isNotEmpty() }
                    ?: listOf("", "", "", c.summary.split(Regex("(?<=[.!?])\\s+")).first().ifEmpty { c.title }))
            }

    private fun citations(found: List<Pair<Card, List<String>>>) = buildJsonArray {
        found.forEach { (c, s) ->
            add(buildJsonObject { put("topicId", c.id); put("who", s[0]); put("when", s[1]); put("quote", s[3]); put("url", c.url) })
        }
    }

    private fun answerFromCards(prompt: String): JsonElement {
        val question = field(prompt, "Question:")
        val found = cited(prompt, question)
        return buildJsonObject {
            put("none", found.isEmpty())
            put("answer", if (found.isEmpty()) "None of the topic cards is about \"$question\"."
                else found.joinToString(" ") { (c, s) -> "${c.title}: \"${s[3]}\"" + (if (s[0].isNotEmpty()) " (${s[0]})." else ".") })
            put("topicIds", strings(found.map { it.first.id }))
            put("citations", citations(found))
            put("actions", actions(prompt, question))
        }
    }

    /**
     * The topic tools the prompt allows, only when the question asks for one: merge when it asks to merge/combine and
     * names both topics (the one after "into" is kept); split when it asks to split, moving the member threads whose
     * titles share words with the question (less the card's own title), never all of them, to a new topic.
     */
    private fun actions(prompt: String, question: String) = buildJsonArray {
        val q = question.lowercase()
        val all = cards(prompt).filter { it.title.isNotBlank() }
        if (Regex("\\b(merge|combine)\\b").containsMatchIn(q) && " into " in q) {
            val keep = all.firstOrNull { it.title.lowercase() in q.substringAfterLast(" into ") }
            if (keep != null) all.filter { it.id != keep.id && it.title.lowercase() in q.substringBeforeLast(" into ") }.forEach { drop ->
                add(buildJsonObject {
                    put("type", "merge"); put("keepId", keep.id); put("dropId", drop.id)
                    put("reason", "Asked to merge ${drop.title} into ${keep.title}.")
                })
            }
        }
        if (Regex("\\bsplit\\b").containsMatchIn(q)) {
            all.firstNotNullOfOrNull { c ->
                c.threads.filter { (overlap(question, it.second) - tokens(c.title).toSet()).isNotEmpty() }
                    .takeIf { it.isNotEmpty() && it.size < c.threads.size }?.let { c to it }
            }?.let { (c, moved) ->
                add(buildJsonObject {
                    put("type", "split"); put("topicId", c.id); put("threadIds", strings(moved.map { it.first }))
                    put("newTitle", titleOf(moved.map { it.second }))
                    put("reason", "Asked to split ${moved.joinToString(", ") { it.second }} out of ${c.title}.")
                })
            }
        }
    }

    private fun factCheck(prompt: String): JsonElement {
        val claim = field(prompt, "Claim:")
        val found = cited(prompt, claim)
        val negated = { t: String -> Regex("\\b(not|no|never|won't|isn't|didn't|can't)\\b").containsMatchIn(t.lowercase()) }
        val verdict = when {
            found.isEmpty() -> "insufficient"
            negated(claim) != negated(found.first().second[3]) -> "refuted"
            else -> "confirmed"
        }
        return buildJsonObject {
            put("verdict", verdict)
            put("rationale", found.firstOrNull()?.let { "${it.first.title}: \"${it.second[3]}\"" } ?: "No topic card speaks to this claim.")
            put("topicIds", strings(found.map { it.first.id }))
            put("citations", citations(found))
        }
    }

    private fun meetingSummary(prompt: String): JsonElement {
        val rows = lines(prompt, "Transcript:")
        return buildJsonObject {
            put("title", titleOf(rows.map { it.text }))
            put("summary", rows.take(4).joinToString(" ") { "${it.who}: ${clip(it.text, 160).trimEnd('.')}." })
            put("entityKeys", strings(rows.flatMap { r -> keyRe.findAll(r.text).map { it.value }.toList() }.distinct()))
            put("decisions", strings(rows.filter { kindOf(it.text) == "decision" }.map { clip(it.text, 160) }))
        }
    }
}
