/*
 * Reranks retrieved hits for a question by adding a lexical overlap bonus and an exact ticket-key
 * bonus to each hit's cosine. askCandidates trims hits, wraps them as cards and calls
 * rankAskCards, which uses questionTokens for overlap and ticketEntityKeys for exact key matches.
 */
package ai.pellevio.threadpool.ask

import kotlin.text.RegexOption

/** Lexical reranking + candidate shortlist for Ask. */
object AskRank {
    private val stopWords = setOf(
        "a", "an", "the", "of", "to", "for", "and", "or", "in", "on", "at", "by", "is",
        "was", "did", "who", "what", "when", "where", "how", "can", "you", "we", "they",
        "me", "my", "this", "that", "last", "week", "about", "something", "said", "from",
        "with", "committed", "commitment", "agree", "agreed", "decide", "decided",
        "remember", "find", "message", "quote",
    )

    fun questionTokens(question: String): List<String> {
        val raw = question.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 2 }
        val content = raw.filter { it !in stopWords && it.length >= 3 }
        // If every token is a stop word or shorter than three characters, the unfiltered tokens
        // are kept; e.g. "who is me" yields [who, is, me].
        return content.ifEmpty { raw }
    }

    fun ticketEntityKeys(keys: List<String>): List<String> {
        val out = LinkedHashSet<String>()
        val jira = Regex("\\b([A-Z][A-Z0-9]{1,9}-\\d+)\\b")
        val gh = Regex("(?:[\\w.-]+/)?([\\w.-]+)#(\\d+)")
        val pr = Regex("^PR\\s*#(\\d+)$", RegexOption.IGNORE_CASE)
        for (raw in keys) {
            jira.findAll(raw).forEach { out.add(it.groupValues[1]) }
            // Only the first owner/repo#number match per key is taken, and the owner is dropped:
            // org/app#12 becomes app#12.
            gh.find(raw)?.let { out.add("${it.groupValues[1]}#${it.groupValues[2]}") }
            pr.find(raw)?.let { out.add("PR#${it.groupValues[1]}") }
        }
        return out.toList()
    }

    private fun haystack(c: AskCard): String =
        listOf(
            c.title,
            c.summary,
            c.entityKeys.joinToString(" "),
            c.people.joinToString(" "),
            c.statements.joinToString(" ") { "${it.who} ${it.what}" },
        ).joinToString("\n").lowercase()

    fun rankAskCards(question: String, cards: List<AskCard>): List<AskCard> {
        val tokens = questionTokens(question)
        // The uppercase copy lets the Jira pattern, which needs capital letters, find keys typed
        // in lowercase, such as abc-12.
        val qVariants = listOf(question, question.uppercase())
        val ticketQ = ticketEntityKeys(qVariants).map { it.lowercase() }.toSet()

        return cards.map { card ->
            val hay = haystack(card)
            // Substring matching, so the token "log" also hits "login".
            val hits = tokens.count { hay.contains(it) }
            val lexical = if (tokens.isEmpty()) 0.0 else hits.toDouble() / tokens.size
            val exact = card.entityKeys.any { it.lowercase() in ticketQ }
            // An exact key match adds 1.5, outweighing the lexical bonus, which is at most 0.35;
            // e.g. cosine 0.6 with 2 of 4 tokens hit scores 0.775.
            val score = card.cosine + 0.35 * lexical + if (exact) 1.5 else 0.0
            card to score
        }.sortedByDescending { it.second }.map { it.first }
    }

    /** Top-ranked card ids, plus the cosine of each retrieved topic. */
    fun askCandidates(
        question: String,
        hits: List<AskIndexHit>,
        retrieveK: Int = 8,
        sendIds: Int = 3,
    ): Pair<List<String>, Map<String, Double>> {
        val trimmed = hits.take(retrieveK)
        // Duplicate topic ids keep the last cosine.
        val cos = trimmed.associate { it.topicId to it.cosine }
        val cards = trimmed.map {
            AskCard(
                id = it.topicId,
                title = it.title,
                summary = it.summary,
                cosine = it.cosine,
                entityKeys = it.entityKeys,
            )
        }
        val ranked = rankAskCards(question, cards)
        return ranked.take(sendIds).map { it.id } to cos
    }
}
