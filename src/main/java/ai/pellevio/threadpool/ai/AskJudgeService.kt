/*
 * Turns a model's JSON reply about retrieved topic cards into a checked answer object. parseCards
 * builds AskJudgeCard values from raw rows. judge renders those cards and recent chat turns into a
 * prompt through buildPrompt, calls the provider and keeps only the citations, topic ids and tool
 * actions that point at cards it was given. parseActions screens the proposed merge and split
 * actions. When the answer is not "none", judge also passes merges through
 * AskMemory.resolveMergeActions. clip and stripTables shape text for the prompt and the reply.
 */
package ai.pellevio.threadpool.ai

import org.json.JSONArray
import org.json.JSONObject

object AskJudgeService {
    /**
     * Each row becomes one card, but non-object rows and rows whose id is missing or empty are
     * dropped, so the result can be shorter than the input; a missing nested array yields an empty
     * list.
     */
    fun parseCards(rows: JSONArray): List<AskJudgeCard> = (0 until rows.length()).mapNotNull { i ->
        val o = rows.optJSONObject(i) ?: return@mapNotNull null
        val id = o.optString("id", ""); if (id.isEmpty()) return@mapNotNull null
        // Statements become plain string maps with the keys who, when, what and kind, which
        // buildPrompt reads back by name; who falls back to "unknown".
        val statements = o.optJSONArray("statements")?.let { arr ->
            (0 until arr.length()).mapNotNull { j ->
                arr.optJSONObject(j)?.let { s ->
                    mapOf("who" to s.optString("who","unknown"), "when" to s.optString("when",""), "what" to s.optString("what",""), "kind" to s.optString("kind",""))
                }
            }
        } ?: emptyList()
        val sources = o.optJSONArray("sources")?.let { arr ->
            (0 until arr.length()).mapNotNull { j ->
                arr.optJSONObject(j)?.let { s ->
                    mapOf("url" to s.optString("url",""), "preview" to s.optString("preview",""))
                }
            }
        } ?: emptyList()
        // Threads without an id are skipped because parseActions checks split thread ids against
        // these ids.
        val threads = o.optJSONArray("threads")?.let { arr ->
            (0 until arr.length()).mapNotNull { j ->
                val t = arr.optJSONObject(j) ?: return@mapNotNull null
                val tid = t.optString("id", ""); if (tid.isEmpty()) return@mapNotNull null
                mapOf("id" to tid, "title" to t.optString("title", "Untitled"))
            }
        } ?: emptyList()
        AskJudgeCard(
            id = id, title = o.optString("title", "Untitled"), summary = o.optString("summary",""),
            entityKeys = o.optJSONArray("entityKeys")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } } } ?: emptyList(),
            people = o.optJSONArray("people")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } } } ?: emptyList(),
            statements = statements, sources = sources, threads = threads
        )
    }

    /**
     * Only "merge" and "split" survive; other types are ignored. Each kept action is rebuilt as a
     * fresh object carrying only known keys plus card titles for display.
     */
    fun parseActions(rows: List<JSONObject>, cards: List<AskJudgeCard>): List<JSONObject> {
        val allowed = cards.map { it.id }.toSet()
        val cleaned = mutableListOf<JSONObject>()
        for (o in rows) {
            // Lowercasing lets "Merge" or "SPLIT" from the model still match.
            val type = o.optString("type","").lowercase()
            val reason = o.optString("reason","").trim()
            when (type) {
                "merge" -> {
                    val keep = o.optString("keepId",""); val drop = o.optString("dropId","")
                    // A merge needs two distinct non-empty ids, and both must belong to the
                    // supplied cards.
                    if (keep.isEmpty() || drop.isEmpty() || keep == drop) continue
                    if (keep !in allowed || drop !in allowed) continue
                    cleaned += JSONObject().put("type","merge").put("keepId",keep).put("dropId",drop).put("keepTitle", cards.firstOrNull { it.id == keep }?.title ?: "Topic").put("dropTitle", cards.firstOrNull { it.id == drop }?.title ?: "Topic").apply { if (reason.isNotEmpty()) put("reason", reason) }
                }
                "split" -> {
                    val topic = o.optString("topicId","")
                    if (topic !in allowed) continue
                    val card = cards.firstOrNull { it.id == topic }
                    val threadRows = card?.threads ?: emptyList()
                    val validSplitTids = threadRows.mapNotNull { it["id"] }.toSet()
                    // A missing threadIds array skips the action. Empty ids are removed. If the
                    // card lists threads, only its own thread ids are kept; a card with no threads
                    // accepts any id.
                    val tids = o.optJSONArray("threadIds")?.let { arr -> (0 until arr.length()).map { arr.optString(it, "") } }?.filter { it.isNotEmpty() }?.filter { validSplitTids.isEmpty() || it in validSplitTids } ?: continue
                    // A split must leave at least one thread behind: on a card with 3 threads,
                    // asking for 3 is skipped and asking for 2 is kept. Duplicates count toward
                    // the size, so [a, a] on a 2-thread card is skipped.
                    if (validSplitTids.isNotEmpty() && tids.size >= validSplitTids.size) continue
                    if (tids.isEmpty()) continue
                    // A thread with no known title is shown by its id.
                    val titles = tids.map { tid -> card?.threads?.firstOrNull { it["id"] == tid }?.get("title") ?: tid }
                    // newTitle and reason are attached only when they are non-blank after
                    // trimming.
                    cleaned += JSONObject().put("type","split").put("topicId",topic).put("topicTitle", card?.title ?: "Topic").put("threadIds", JSONArray(tids)).put("threadTitles", JSONArray(titles)).apply { val nt = o.optString("newTitle","").trim(); if (nt.isNotEmpty()) put("newTitle", nt); if (reason.isNotEmpty()) put("reason", reason) }
                }
            }
            // The cap is checked after each row, so merges and splits together never exceed three;
            // later rows are ignored.
            if (cleaned.size >= 3) break
        }
        return cleaned
    }

    suspend fun judge(question: String, cards: List<AskJudgeCard>, provider: AiProvider, history: List<AskJudgeTurn> = emptyList()): JSONObject {
        // With no cards the provider is not called, and the reply has the same keys as the full
        // result.
        if (cards.isEmpty()) return JSONObject().put("none",true).put("answer","Not in ingested topics — if it was never synced, Ask cannot see it.").put("topicIds",JSONArray()).put("citations",JSONArray()).put("topics",JSONArray()).put("actions",JSONArray())
        val prompt = buildPrompt(question, cards, history)
        val obj = provider.generateJSON("You answer using ONLY the topic cards provided. Return valid JSON only.", prompt, null, 2048).obj
        val cardIds = cards.map { it.id }.toSet()

        val citations = mutableListOf<JSONObject>()
        obj.optJSONArray("citations")?.let { arr ->
            for (i in 0 until arr.length()) {
                // At most six citations are kept, in the model's order.
                if (citations.size >= 6) break
                val c = arr.optJSONObject(i) ?: continue
                // A citation is kept only if it names a supplied card and has a non-blank quote;
                // the quote is clipped to 280 characters.
                val tid = c.optString("topicId",""); if (tid !in cardIds) continue
                val quote = c.optString("quote","").trim(); if (quote.isEmpty()) continue
                citations += JSONObject().put("topicId",tid).put("who",c.optString("who","unknown")).put("when",c.optString("when","")).put("quote", clip(quote, 280))
                    .apply { c.optString("url").takeIf { it.isNotEmpty() }?.let { put("url", it) }; cards.firstOrNull { it.id == tid }?.title?.let { put("title", it) } }
            }
        }

        // Unknown ids are dropped while keeping the model's order.
        val modelTopicIds = obj.optJSONArray("topicIds")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optString(it,"").takeIf { id -> id in cardIds } } } ?: emptyList()
        // The model's "none" is accepted only if it also produced no valid citation and no valid
        // topic id, so a reply that claims none but cites a card becomes none=false.
        val none = obj.optBoolean("none", false) && citations.isEmpty() && modelTopicIds.isEmpty()

        // Without model topic ids, the cited cards are used instead. For example, citations on A,
        // B, A, C, D give [A, B, C] after deduplication and the limit of three.
        var topicIds = modelTopicIds.ifEmpty { citations.map { it.optString("topicId") } }.distinct().take(3)
        if (none) topicIds = emptyList()

        var answer = obj.optString("answer", "").trim()
        answer = stripTables(answer)
        // The fallback text depends on whether the result is "none".
        if (answer.isEmpty()) answer = if (none) "Not in ingested topics — if it was never synced, Ask cannot see it." else "I found related topics but could not form a grounded answer."

        val usable = if (none) emptyList() else citations

        // When not "none" and no id survived, the first card is shown. cards is non-empty here
        // because of the early return, so first() cannot throw.
        val finalTopicIds = if (none) emptyList<String>() else topicIds.ifEmpty { listOf(cards.first().id) }
        // Topics follow the order of cards, not the order of finalTopicIds, and carry id, title
        // and summary.
        val topics = JSONArray(); cards.filter { it.id in finalTopicIds }.forEach { topics.put(JSONObject().put("id",it.id).put("title",it.title).put("summary",it.summary)) }

        // Non-object entries in actions are dropped before screening.
        val actionsRows = obj.optJSONArray("actions")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } } ?: emptyList()
        var actions = parseActions(actionsRows, cards)
        // When the result is "none", the screened actions are returned without merge resolution.
        if (!none) {
            // With fewer than two shown topics, let merge resolution consider every card
            val cardIdsList = if (finalTopicIds.size >= 2) finalTopicIds else cards.map { it.id }
            actions = AskMemory.resolveMergeActions(
                question = question,
                topicIds = cardIdsList,
                titles = cards.associate { it.id to it.title },
                existing = actions,
                summaries = cards.associate { it.id to it.summary }
            )
        }
        // The key set matches the early return at the top, so callers see one shape.
        return JSONObject()
            .put("none", none)
            .put("answer", answer)
            .put("topicIds", JSONArray(finalTopicIds))
            .put("citations", JSONArray(usable))
            .put("topics", topics)
            .put("actions", JSONArray(actions))
    }

    /**
     * Removes every line that, once trimmed, starts and ends with a pipe. The length check keeps a
     * lone "|" line. If anything was removed, a pointer to the source is appended, or stands alone
     * when nothing else is left.
     */
    private fun stripTables(text: String): String {
        var removed = false
        val lines = text.split("\n").filter { line ->
            val trimmed = line.trim()
            val isRow = trimmed.startsWith("|") && trimmed.endsWith("|") && trimmed.length > 1
            if (isRow) removed = true
            !isRow
        }.joinToString("\n").trim()
        if (!removed) return lines
        return if (lines.isEmpty()) "(See the source for the full table.)" else "$lines (See the source for the full table.)"
    }

    private fun buildPrompt(question: String, cards: List<AskJudgeCard>, history: List<AskJudgeTurn>): String {
        // Cards are numbered from 1, and each statement's text is clipped to 280 characters to
        // bound prompt size.
        val briefs = cards.mapIndexed { i, card ->
            val statements = if (card.statements.isEmpty()) "(none)" else card.statements.joinToString("\n") { s -> "- ${s["who"]} | ${s["when"]} | ${s["kind"]} | ${clip(s["what"] ?: "", 280)}" }
            // A source with an empty url is shown as "(no url)" so the line keeps its shape.
            val sources = if (card.sources.isEmpty()) "(none)" else card.sources.joinToString("\n") { s -> "- ${s["url"]?.ifEmpty { "(no url)" }} ${s["preview"]}".trim() }
            val threads = if (card.threads.isEmpty()) "(none)" else card.threads.joinToString("\n") { t -> "- ${t["id"]} | ${t["title"]}" }
            """
            [${i+1}] id=${card.id}
            title: ${card.title}
            keys: ${card.entityKeys.joinToString(", ")}
            people: ${card.people.joinToString(", ")}
            summary: ${card.summary.ifEmpty { "(none)" }}
            member threads:
            $threads
            statements:
            $statements
            sources:
            $sources
            """.trimIndent()
        }.joinToString("\n\n")
        // The latest user turn is compared with the question to detect a repeated ask, which adds
        // an extra instruction below.
        val recentUser = history.lastOrNull { it.role == "user" }?.text
        val repeat = AskMemory.isRepeat(question, recentUser)
        val historyBlock = if (history.isEmpty()) "" else buildString {
            appendLine()
            appendLine("Earlier in this chat (use for follow-ups; still ground facts in the cards):")
            // Only the last eight turns are included.
            history.takeLast(8).forEach { turn ->
                appendLine("${turn.role}: ${turn.text}")
            }
            if (repeat) appendLine("The user asked this again. Do not restate the prior answer. Do not propose merge unless they asked to merge or combine.")
        }

        // The JSON shape requested here must stay in step with the keys judge reads back: none,
        // answer, topicIds, citations and actions.
        return """
            You answer using ONLY the topic cards. They are work already ingested by ThreadPool (Slack / Jira / GitHub summaries and quoted statements). Do not invent facts. Do not assume anything outside the cards. Set none=true only when the cards have nothing to do with the question. If a card is relevant but doesn't fully answer it (e.g. someone asked the same question and never got a definition, or discussion is partial), that is NOT none — set none=false, answer with what the cards do show, say plainly what's missing, and still cite those cards.
            Cards were retrieved by similarity search and are not all guaranteed to be relevant — a card that only mentions a keyword from the question in passing (e.g. a cost/scheduling note that name-drops the same project) is not relevant just because it was retrieved. Only put a card's id in topicIds/citations if it's actually about what was asked; leave the rest out of topicIds, citations, and the answer entirely.
            $historyBlock
            Question: $question

            Cards:
            $briefs

            Never output Slack user IDs (U0… / W0…). Use the display names on the cards.
            Never reproduce a table, log, or other long block verbatim in the answer, even if a source contains one — describe what it shows in your own words (1-3 sentences) and let the citation link point to it instead.
            You may propose topic tools. Never claim they already ran. The user confirms in the UI.
            merge: two cards that are the same work. keepId is the main topic to merge into. Only emit merge when the user asked to merge/combine AND named which topic to keep. Emit one merge per topic they named to fold in — never assume every cited card must merge.
            If they asked to merge/combine but did not name the main topic, do not emit merge actions. Ask which topic to keep, list the card titles, and wait. They may fold in only some of the others.
            split: one card mixes unrelated member threads — move some threads to a new topic, leave at least one. Only when the user asked to split.
            If this is a follow-up about prior topics, stay on those cards. Do not switch to unrelated work.

            Return JSON:
            {"none":false,"answer":"1-3 sentences","topicIds":["uuid"],"citations":[{"topicId":"uuid","who":"","when":"","quote":"copied from a statement or summary","url":""}],"actions":[{"type":"merge","keepId":"uuid","dropId":"uuid","reason":""},{"type":"split","topicId":"uuid","threadIds":["uuid"],"newTitle":"","reason":""}]}
            none=true only when the cards are unrelated, not merely incomplete. Quotes must be copied, not invented. url must be one of the card sources or omitted. Omit actions unless the user asked for that tool.
        """.trimIndent()
    }

    /**
     * Collapses all whitespace runs to single spaces, then cuts at the last space within n
     * characters and appends an ellipsis. For example, "alpha beta gamma" with n=12 takes "alpha
     * beta g" and returns "alpha beta…". Text without a space is cut hard at n, so the result can
     * reach n+1 characters.
     */
    private fun clip(text: String, n: Int): String {
        val compact = text.replace(Regex("\\s+"), " ").trim()
        if (compact.length <= n) return compact
        val cut = compact.take(n)
        val lastSpace = cut.lastIndexOf(' ')
        return (if (lastSpace > 0) cut.take(lastSpace) else cut) + "…"
    }
}
