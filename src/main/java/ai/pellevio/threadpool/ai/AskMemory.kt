/*
 * Turns a chat question and its previous turn into retrieval inputs and topic-merge actions.
 * isFollowUp decides whether the prior turn should shape the search. retrieveQuestion then builds
 * the query text, and mergeTopicIds orders the topic ids that scope it. resolveMergeActions
 * replaces any incoming merge or choose_keep actions whenever the question asks to combine two or
 * more topics. The Slack helpers find user ids in text and swap them for names. No state is kept
 * between calls.
 */
package ai.pellevio.threadpool.ai

import org.json.JSONArray
import org.json.JSONObject

/** Follow-up link, Slack-id naming, and Ask/retrieve query building. */
internal object AskMemory {

    // ── follow-up ────────────────────────────────────────────────────────────

    fun normalize(text: String): String =
        text.lowercase().trim().replace(Regex("\\s+"), " ")

    /** [phrase] stands in [q] as whole words, not inside a longer word. */
    private fun hasWord(q: String, phrase: String): Boolean =
        Regex("\\b${Regex.escape(phrase)}\\b").containsMatchIn(q)

    fun isRepeat(question: String, lastUser: String?): Boolean {
        if (lastUser.isNullOrEmpty()) return false
        return normalize(question) == normalize(lastUser)
    }

    /**
     * A repeat of the last question counts as a follow-up. Otherwise, any listed cue counts if it
     * appears as a whole word, so "them" matches but "theme" does not.
     */
    fun isFollowUp(question: String, historyEmpty: Boolean, lastUser: String? = null): Boolean {
        if (historyEmpty) return false
        if (isRepeat(question, lastUser)) return true
        val q = question.lowercase()
        return listOf(
            "combine", "merge", "split",
            "those", "these", "them", "the source", "the topic",
            "the 3", "the three", "the two",
            "same thread", "follow up", "follow-up", "that answer",
            "again", "same question",
        ).any { hasWord(q, it) }
    }

    fun wantsMerge(question: String): Boolean {
        val q = normalize(question)
        return listOf("combine", "merge", "fold in", "fold into").any { hasWord(q, it) }
    }

    /**
     * Only text after the first " into " (tried before " keep ") is searched, so in "merge alpha
     * into beta" only "beta" can name the keeper. Titles under 4 characters are ignored, and two
     * or more matches choose nothing.
     */
    fun namedKeepId(question: String, titles: Map<String, String>): String? {
        val q = normalize(question)
        var search = q
        for (sep in listOf(" into ", " keep ")) {
            val i = q.indexOf(sep)
            if (i >= 0) { search = q.substring(i + sep.length); break }
        }
        val hits = titles.mapNotNull { (id, title) ->
            val t = normalize(title)
            if (t.length >= 4 && search.contains(t)) id else null
        }
        return if (hits.size == 1) hits[0] else null
    }

    fun resolveMergeActions(
        question: String,
        topicIds: List<String>,
        titles: Map<String, String>,
        existing: List<JSONObject>,
        summaries: Map<String, String> = emptyMap(),
    ): List<JSONObject> {
        // Merge and choose_keep actions from the input are always dropped; every other action
        // passes through unchanged.
        val other = existing.filter {
            val t = it.optString("type", "").lowercase()
            t != "merge" && t != "choose_keep"
        }
        val ids = uniqueIds(topicIds)
        // Without a merge request over at least two distinct ids, no merge or choose_keep action
        // is added.
        if (!wantsMerge(question) || ids.size < 2) return other
        val merges = existing.filter { it.optString("type", "").lowercase() == "merge" }
        val keep = namedKeepId(question, titles)
        if (keep != null) {
            // An existing merge is kept only if its keepId equals the topic named in the question.
            // Otherwise the user is asked to choose, with that topic preselected.
            val matching = merges.filter { it.optString("keepId") == keep }
            if (matching.isNotEmpty()) return other + matching
            return other + chooseKeepAction(ids, titles, keep, summaries)
        }
        return other + chooseKeepAction(ids, titles, null, summaries)
    }

    private fun chooseKeepAction(
        ids: List<String>,
        titles: Map<String, String>,
        keepId: String?,
        summaries: Map<String, String>,
    ): JSONObject {
        // Ids, titles and summaries are parallel arrays in the same order. A missing title becomes
        // "Topic", and summaries are clipped to 120 characters.
        val action = JSONObject()
            .put("type", "choose_keep")
            .put("candidateIds", JSONArray(ids))
            .put("candidateTitles", JSONArray(ids.map { titles[it] ?: "Topic" }))
            .put("candidateSummaries", JSONArray(ids.map { clip(summaries[it] ?: "", 120) }))
            .put("reason", "Which topic should we keep? Select only the topics you want to fold in.")
        if (keepId != null) {
            action.put("keepId", keepId)
            action.put("keepTitle", titles[keepId] ?: "Topic")
        }
        return action
    }

    // ── retrieval scope ──────────────────────────────────────────────────────

    fun uniqueIds(ids: List<String>): List<String> {
        // Drops empty and duplicate ids but keeps first-seen order, e.g. [a, "", b, a] gives [a,
        // b].
        val seen = LinkedHashSet<String>()
        for (id in ids) if (id.isNotEmpty()) seen.add(id)
        return seen.toList()
    }

    fun cosineMap(ids: List<String>, value: Double = 1.0): Map<String, Double> =
        uniqueIds(ids).associateWith { value }

    fun pinnedTopics(
        topics: List<Pair<String, String>>,
        citations: List<Pair<String, String>>,
    ): Pair<List<String>, List<String>> {
        // Citations are used only when topics is empty. For a repeated id, the first title seen
        // wins.
        val source = topics.ifEmpty { citations }
        val titleById = LinkedHashMap<String, String>()
        for ((id, title) in source) if (!titleById.containsKey(id)) titleById[id] = title
        val ids = uniqueIds(source.map { it.first })
        return ids to ids.map { titleById[it] ?: "Topic" }
    }

    fun retrieveQuestion(
        question: String,
        lastUser: String?,
        lastAnswer: String?,
        pinnedTitles: List<String>,
    ): String {
        // lastAnswer alone adds no context, but an empty, non-null lastUser does, producing at
        // least the "Now:" line.
        if (pinnedTitles.isEmpty() && lastUser == null) return question
        val parts = mutableListOf<String>()
        if (pinnedTitles.isNotEmpty()) parts += "Prior topics: ${pinnedTitles.joinToString("; ")}"
        if (!lastUser.isNullOrEmpty()) parts += "Prior question: $lastUser"
        if (!lastAnswer.isNullOrEmpty()) parts += "Prior answer: ${lastAnswer.take(280)}"
        parts += "Now: $question"
        return parts.joinToString("\n")
    }

    fun mergeTopicIds(retrieved: List<String>, pinned: List<String>, followUp: Boolean): List<String> {
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<String>()
        // On a follow-up with pinned ids, the pinned ids lead; otherwise retrieved ids lead. The
        // result is deduplicated and capped at 6, e.g. pinned [a,b] and retrieved [b,c,d,e,f,g]
        // give [a,b,c,d,e,f].
        val first = if (followUp && pinned.isNotEmpty()) pinned else retrieved
        val second = if (followUp && pinned.isNotEmpty()) retrieved else pinned
        for (id in first + second) {
            if (id.isEmpty() || !seen.add(id)) continue
            out.add(id)
            if (out.size >= 6) break
        }
        return out
    }

    // ── Slack ids ────────────────────────────────────────────────────────────

    fun slackUserIds(text: String): List<String> {
        // Matches whole tokens of U or W followed by at least 8 uppercase letters or digits. Each
        // id is listed once, in order of first appearance.
        val re = Regex("""\b([UW][A-Z0-9]{8,})\b""")
        val seen = LinkedHashSet<String>()
        re.findAll(text).forEach { seen.add(it.groupValues[1]) }
        return seen.toList()
    }

    fun applyNameMap(text: String, names: Map<String, String>): String {
        var out = text
        for ((id, name) in names) {
            // Replacement is plain substring replacement in map order. Empty names, and names
            // equal to their id, are skipped.
            if (name.isNotEmpty() && name != id) out = out.replace(id, name)
        }
        return out
    }

    /**
     * Collapses whitespace, cuts to n characters, then backs off to the last space and appends an
     * ellipsis. For example, n=10 on "alpha beta gamma" cuts to "alpha beta", the last space is at
     * 5, and the result is "alpha…".
     */
    private fun clip(text: String, n: Int): String {
        val s = text.replace(Regex("\\s+"), " ").trim()
        if (s.length <= n) return s
        val cut = s.take(n)
        val lastSpace = cut.lastIndexOf(' ')
        return (if (lastSpace > 0) cut.take(lastSpace) else cut) + "\u2026"
    }
}
