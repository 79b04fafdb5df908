/*
 * Builds a people view from topic records. topicInput turns a stored row into a TopicInput,
 * decrypting it when it has a key. catalog then folds every non-alias participant across all
 * topics into per-person aggregates, and filters, sorts and pages them. detail collects the topics
 * in which one matched person appears. Both use deriveRelation to sort each participant into
 * needs_me, blocking_me or participated. Nothing is kept between calls.
 */
package ai.pellevio.threadpool.people

import ai.pellevio.threadpool.api.TopicPersonRow
import ai.pellevio.threadpool.api.TopicRow
import ai.pellevio.threadpool.crypto.TopicE2EE

/**
 * People surface derived from topic participants: a paged catalog of people and a
 * per-person detail of the topics they appear in. Alias / self pseudo-users are skipped
 * by display name.
 */
object PeopleFromTopics {

    /**
     * Empty strings mean a field is absent. An empty personId makes the participant keyed by
     * trimmed, lowercased name.
     */
    data class Participant(
        val displayName: String,
        val personId: String = "",
        val involvement: String = "",
        val relation: String = "",
        val lastAt: String = "",
    )

    /** Topic input shape consumed by [catalog]/[detail]; built from [topicInput]. */
    data class TopicInput(
        val id: String,
        val title: String,
        val summary: String,
        val attention: String,
        val following: Boolean,
        val lastActivity: String,
        val blockedBy: List<String> = emptyList(),
        val blocking: List<String> = emptyList(),
        val participants: List<Participant>,
    )

    /**
     * The counts cover only followed topics, each topic counted once. lastInteraction also takes
     * in unfollowed topics.
     */
    data class CatalogPerson(
        val displayName: String,
        val personId: String?,
        val needsMeCount: Int,
        val blockingMeCount: Int,
        val participatedCount: Int,
        val topicCount: Int,
        val lastInteraction: String,
    )

    data class CatalogPage(
        val people: List<CatalogPerson>,
        val total: Int,
        val hasMore: Boolean,
    )

    data class TopicHit(
        val id: String,
        val title: String,
        val summary: String,
        /** One of `needs_me` / `blocking_me` / `participated`. */
        val personRelation: String,
        val lastActivity: String,
        val following: Boolean,
    )

    /**
     * unfollowed holds every unfollowed topic whatever its relation. The other three lists hold
     * only followed topics.
     */
    data class Detail(
        val displayName: String,
        val personId: String?,
        val needsMe: List<TopicHit>,
        val blockingMe: List<TopicHit>,
        val participated: List<TopicHit>,
        val unfollowed: List<TopicHit>,
    )

    /**
     * Names are trimmed and lowercased before this check, so " Me " is also skipped.
     */
    val aliasNames = setOf("me", "myself", "@user", "user")

    /**
     * topicIds stops a topic from being counted twice when the same person is listed more than
     * once in it.
     */
    private data class Aggregate(
        var displayName: String,
        var personId: String? = null,
        var needsMeCount: Int = 0,
        var blockingMeCount: Int = 0,
        var participatedCount: Int = 0,
        var topicCount: Int = 0,
        var lastInteraction: String = "",
        val topicIds: MutableSet<String> = mutableSetOf(),
    ) {
        fun asPerson() = CatalogPerson(
            displayName = displayName,
            personId = personId,
            needsMeCount = needsMeCount,
            blockingMeCount = blockingMeCount,
            participatedCount = participatedCount,
            topicCount = topicCount,
            lastInteraction = lastInteraction,
        )
    }

    /**
     * The flow is: aggregate, search, filter, sort, page. total counts the people left after
     * search and filter, before paging.
     */
    fun catalog(
        topics: List<TopicInput>,
        filter: String = "all",
        q: String = "",
        limit: Int = 50,
        offset: Int = 0,
    ): CatalogPage {
        // The map keeps first-seen order. Stable sorting keeps it as the final tiebreak between
        // equal people.
        val agg = LinkedHashMap<String, Aggregate>()
        for (t in topics) {
            for (p in t.participants) {
                if (isAlias(p.displayName)) continue
                upsert(agg, t, p, deriveRelation(p, t))
            }
        }
        var people = agg.values.map { it.asPerson() }
        val tokens = searchTokens(q)
        // Every token must appear as a substring of the lowercased display name. For example,
        // "ann-lee" gives ["ann","lee"], which matches "Leeann Smith".
        if (tokens.isNotEmpty()) {
            people = people.filter { c ->
                val hay = c.displayName.lowercase()
                tokens.all { hay.contains(it) }
            }
        }
        // "all", "recent" and any unknown value keep everyone.
        people = when (filter) {
            "actionable" -> people.filter { it.needsMeCount + it.blockingMeCount > 0 }
            "blocking" -> people.filter { it.blockingMeCount > 0 }
            else -> people
        }
        // Timestamps are compared as strings, so this relies on ISO-style ordering. Empty values
        // sort last.
        people = if (filter == "recent") {
            people.sortedByDescending { it.lastInteraction }
        } else {
            people.sortedWith(
                compareByDescending<CatalogPerson> { it.needsMeCount + it.blockingMeCount }
                    .thenByDescending { it.lastInteraction },
            )
        }
        val total = people.size
        // limit is clamped to 1..50 and offset is floored at 0. With total 120, offset 100 and
        // limit 200, the page is 20 people and hasMore is false, because 100+20 is not below 120.
        val lim = minOf(50, maxOf(1, limit))
        val off = maxOf(0, offset)
        val page = people.drop(off).take(lim)
        return CatalogPage(page, total, off + page.size < total)
    }

    /**
     * A participant matches by personId or by trimmed display name, ignoring case. Returns null
     * when the needle is blank or no topic has a match.
     */
    fun detail(topics: List<TopicInput>, idOrName: String): Detail? {
        val needle = idOrName.trim()
        if (needle.isEmpty()) return null

        // Best (lowest-rank) match per topic, with the participant it came from.
        class Entry(val hit: TopicHit, val rank: Int, val displayName: String, val personId: String)

        val topicMap = LinkedHashMap<String, Entry>()
        var displayName = ""
        var personId: String? = null
        for (t in topics) {
            for (p in t.participants) {
                if (isAlias(p.displayName)) continue
                if (!matches(needle, p)) continue
                val rel = deriveRelation(p, t)
                val rank = relationRank(rel)
                val hit = TopicHit(
                    id = t.id,
                    title = t.title,
                    summary = t.summary,
                    personRelation = rel,
                    lastActivity = maxIso(p.lastAt, t.lastActivity),
                    following = t.following,
                )
                val existing = topicMap[t.id]
                // A lower rank wins. If a topic lists the matched person twice, a needs_me entry
                // replaces a participated one. On equal rank the first entry is kept.
                if (existing == null || existing.rank > rank) {
                    topicMap[t.id] = Entry(hit, rank, p.displayName, p.personId)
                }
            }
        }
        if (topicMap.isEmpty()) return null
        val needsMe = mutableListOf<TopicHit>()
        val blockingMe = mutableListOf<TopicHit>()
        val participated = mutableListOf<TopicHit>()
        val unfollowed = mutableListOf<TopicHit>()
        for (entry in topicMap.values) {
            // The longest matched display name is used. personId is the first non-empty id, taken
            // in topic order.
            if (displayName.length < entry.displayName.length) displayName = entry.displayName
            if (personId == null && entry.personId.isNotEmpty()) personId = entry.personId
            val hit = entry.hit
            // following is checked first, so unfollowed topics never reach the three relation
            // lists.
            when {
                !hit.following -> unfollowed.add(hit)
                hit.personRelation == "needs_me" -> needsMe.add(hit)
                hit.personRelation == "blocking_me" -> blockingMe.add(hit)
                else -> participated.add(hit)
            }
        }
        val byDateDesc = compareByDescending<TopicHit> { it.lastActivity }
        return Detail(
            displayName = displayName,
            personId = personId,
            needsMe = needsMe.sortedWith(byDateDesc),
            blockingMe = blockingMe.sortedWith(byDateDesc),
            participated = participated.sortedWith(byDateDesc),
            unfollowed = unfollowed.sortedWith(byDateDesc),
        )
    }

    /**
     * Builds the [TopicInput] this layer consumes from a [TopicRow], decrypting its payload
     * when the row is encrypted and a key is given. Returns null for a row without an id.
     * Participant list prefers the decrypted payload, then the `peopleDetail` field, falling
     * back to the flat `people` name list (no personId/involvement/relation).
     */
    fun topicInput(row: TopicRow, sdk: ByteArray?): TopicInput? {
        if (row.id.isEmpty()) return null
        // Decryption runs only for rows with encryptionVersion of 1 or higher when a key is
        // supplied. Each null payload field then falls back to the row's plaintext field.
        val payload =
            if (row.encryptionVersion >= 1 && sdk != null)
                TopicE2EE.decryptRow(row.encryptedPayload, sdk)
            else null
        val participants = participantsFrom(row, payload)
        return TopicInput(
            id = row.id,
            title = payload?.title ?: row.title,
            summary = payload?.summary ?: row.summary,
            attention = row.attention,
            following = row.following,
            lastActivity = row.lastActivity,
            blockedBy = payload?.blockedBy ?: row.blockedBy,
            blocking = payload?.blocking ?: row.blocking,
            participants = participants,
        )
    }

    /**
     * personRelation for one participant. An explicit `blocking` relation maps to needs_me and
     * `blocked_by` to blocking_me. Otherwise the topic's blocking/blockedBy name lists are
     * checked, then the topic attention label, else participated.
     */
    fun deriveRelation(p: Participant, topic: TopicInput): String {
        // An explicit relation beats the topic's name lists, and the name lists beat attention.
        // For example, with an empty relation, "Ana" and topic.blocking ["ana "], the result is
        // needs_me through nameIn.
        if (p.relation == "blocking") return "needs_me"
        if (p.relation == "blocked_by") return "blocking_me"
        if (nameIn(p.displayName, topic.blocking)) return "needs_me"
        if (nameIn(p.displayName, topic.blockedBy)) return "blocking_me"
        if (topic.attention == "needs_me") return "needs_me"
        if (topic.attention == "blocking_me") return "blocking_me"
        return "participated"
    }

    // ───────── helpers ─────────

    private fun participantsFrom(row: TopicRow, payload: TopicE2EE.Payload?): List<Participant> {
        // Payload participants without a usable name are dropped. If none remain, peopleDetail is
        // used, then the flat names.
        val fromPayload = (payload?.participants ?: emptyList()).mapNotNull { participantFrom(it) }
        if (fromPayload.isNotEmpty()) return fromPayload
        if (row.peopleDetail.isNotEmpty()) {
            return row.peopleDetail.map { it.toParticipant() }
        }
        return row.people.map { Participant(displayName = it) }
    }

    private fun TopicPersonRow.toParticipant() = Participant(
        displayName = name,
        involvement = involvement,
        relation = relation,
        lastAt = lastAt,
    )

    /**
     * Normalize a raw participant map to [Participant]. Accepts snake_case and camelCase keys
     * for the name, person id and last-at fields. Returns null when there's no usable
     * displayName/name.
     */
    internal fun participantFrom(raw: Map<String, String>): Participant? {
        // The first key present wins even if its value is blank. {"display_name":" ","name":"Bo"}
        // returns null, because " " trims to empty and "name" is never read.
        val name = (raw["display_name"] ?: raw["displayName"] ?: raw["name"] ?: "").trim()
        if (name.isEmpty()) return null
        return Participant(
            displayName = name,
            personId = (raw["person_id"] ?: raw["personId"] ?: ""),
            involvement = (raw["involvement"] ?: ""),
            relation = (raw["relation"] ?: ""),
            lastAt = (raw["last_at"] ?: raw["lastAt"] ?: ""),
        )
    }

    private fun upsert(
        agg: MutableMap<String, Aggregate>,
        topic: TopicInput,
        p: Participant,
        rel: String,
    ) {
        val key = aggregateKey(p)
        // A name-keyed aggregate merges "Ann" and "ann". On equal length, the first spelling seen
        // is kept.
        val a = agg.getOrPut(key) { Aggregate(displayName = p.displayName) }
        if (p.personId.isNotEmpty()) a.personId = p.personId
        if (a.displayName.length < p.displayName.length) a.displayName = p.displayName
        // Unfollowed topics leave every count unchanged but still update lastInteraction below.
        if (topic.following && !a.topicIds.contains(topic.id)) {
            a.topicIds.add(topic.id)
            a.topicCount += 1
            when (rel) {
                "needs_me" -> a.needsMeCount += 1
                "blocking_me" -> a.blockingMeCount += 1
                else -> a.participatedCount += 1
            }
        }
        // The latest of the stored value, the participant's lastAt and the topic's lastActivity.
        // Empty values are ignored.
        a.lastInteraction = maxIso(a.lastInteraction, maxIso(p.lastAt, topic.lastActivity))
    }

    /**
     * The same person with and without an id forms two entries. ("Ann", "p1") becomes "id:p1",
     * while ("Ann", "") becomes "name:ann".
     */
    private fun aggregateKey(p: Participant): String {
        val pid = p.personId.trim()
        if (pid.isNotEmpty()) return "id:$pid"
        return "name:${p.displayName.trim().lowercase()}"
    }

    private fun matches(needle: String, p: Participant): Boolean {
        // The needle is trimmed by the caller, but personId is compared untrimmed.
        if (p.personId.isNotEmpty() && p.personId.equals(needle, ignoreCase = true)) return true
        return p.displayName.trim().equals(needle, ignoreCase = true)
    }

    private fun isAlias(name: String): Boolean {
        val n = name.trim().lowercase()
        return n in aliasNames
    }

    private fun nameIn(name: String, list: List<String>): Boolean {
        val n = name.trim().lowercase()
        return list.any { it.trim().lowercase() == n }
    }

    private fun relationRank(rel: String) = when (rel) {
        "needs_me" -> 0
        "blocking_me" -> 1
        else -> 2
    }

    private fun searchTokens(q: String): List<String> {
        val lowered = q.lowercase()
        // Splits on runs of non-letters and non-digits, drops tokens shorter than two characters
        // and keeps at most eight. For example, "a b-cd" gives ["cd"]. The empty piece from a
        // leading separator is also filtered out.
        val parts = lowered.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }
        return parts.take(8)
    }

    /**
     * Uses plain string comparison, so it picks the later of two ISO-style timestamps. An empty
     * side counts as absent.
     */
    private fun maxIso(a: String, b: String): String = when {
        a.isEmpty() -> b
        b.isEmpty() -> a
        a >= b -> a
        else -> b
    }
}
