package ai.pellevio.threadpool.ingest

import java.util.Locale
import kotlin.math.sqrt

/**
 * Pure deterministic spine of the L2 state machine: given an incoming
 * datapoint's entity keys and the top-K candidate L2 clusters with their
 * cosine scores, decide whether it folds into an existing cluster or
 * becomes a new one.
 *
 * The assignment logic is plain math over typed domain data; no model is called.
 */
object ChooseCluster {

    /** Cosine at or above which a neighbor attaches on embedding alone. */
    const val ATTACH_AUTO: Double = 0.92
    /** Embedding floor below which a neighbor is never considered. */
    const val ATTACH_RETRIEVE: Double = 0.74
    /**
     * Below auto-attach, still attach when the title-token Jaccard overlap
     * reaches this value (only when lexical matching is enabled).
     */
    const val ATTACH_LEXICAL_JACCARD: Double = 0.25

    data class Incoming(
        val title: String,
        val summary: String,
        val entityKeys: List<String>,
    )

    data class Neighbor(
        val id: String,
        val title: String,
        val summary: String,
        /** Raw cosine similarity in [-1, 1]. */
        val cosine: Double,
        val entityKeys: List<String>,
    )

    data class Decision(
        /** Target cluster id, or null when the datapoint should found a new cluster. */
        val id: String?,
        /** "entity_keys" · "cosine" · "lexical" · "created" — why this branch fired. */
        val reason: String,
        /** Top embedding-only hit when attach failed (ambiguous / keys disagree). */
        val grayNeighbor: Neighbor?,
    )

    /**
     * Decide placement for one incoming datapoint.
     *
     * If exactly one neighbor id shares a Jira/Slack ticket key with the incoming
     * item, it attaches by key. Otherwise neighbors scoring at least [retrieve] are
     * walked in descending cosine order: conflicting explicit ticket keys are skipped,
     * a shared key attaches (unless several ids matched), a score at or above [auto]
     * attaches by cosine when both sides agree on having tickets, and [lexical] title
     * overlap may attach below [auto]. When [allowTicketAttach] is false, key-based
     * attachment is skipped entirely.
     */
    fun choose(
        incoming: Incoming,
        neighbors: List<Neighbor>,
        retrieve: Double = ATTACH_RETRIEVE,
        auto: Double = ATTACH_AUTO,
        lexical: Boolean = false,
        allowTicketAttach: Boolean = true,
    ): Decision {
        val incomingTickets = ticketKeys(incoming.title, incoming.summary, incoming.entityKeys).toSet()
        /**
         * NaN is filtered here because it fails every comparison. It would slip past the retrieve
         * floor at the loop's first check and could still attach lexically.
         */
        val ranked = neighbors
            .filter { !it.cosine.isInfinite() && !it.cosine.isNaN() }
            .sortedByDescending { it.cosine }

        // Same-ticket threads belong together even when paraphrases score below cosine auto.
        val keyHits = ranked.filter {
            // Key matching scans every finite neighbor, so a neighbor below the retrieve floor can
            // still attach by key.
            intersect(incomingTickets, neighborTickets(it)).isNotEmpty()
        }
        val keyIds = keyHits.map { it.id }.distinct()
        if (allowTicketAttach && keyIds.size == 1) {
            return Decision(id = keyIds[0], reason = "entity_keys", grayNeighbor = null)
        }
        /**
         * When several ids share keys, none wins by key. Shared keys then stop attaching in the
         * loop, and placement falls to cosine or lexical overlap.
         */
        val keyConflict = !allowTicketAttach || keyIds.size > 1

        var gray: Neighbor? = null
        for (n in ranked) {
            if (n.cosine < retrieve) continue
            val nt = neighborTickets(n)
            val shared = intersect(incomingTickets, nt)
            // When both sides carry tickets but share none, they are about different tickets. Such
            // a neighbor is skipped outright, even at high cosine, and never becomes the gray
            // neighbor.
            if (incomingTickets.isNotEmpty() && nt.isNotEmpty() && shared.isEmpty()) continue
            if (!keyConflict && shared.isNotEmpty()) {
                return Decision(id = n.id, reason = "entity_keys", grayNeighbor = null)
            }
            if (n.cosine >= auto) {
                // If one side has tickets and the other has none, a high cosine alone does not
                // attach. The first such neighbor, which has the highest cosine, is kept as gray.
                if (incomingTickets.isEmpty() != nt.isEmpty()) {
                    if (gray == null) gray = n
                } else {
                    return Decision(id = n.id, reason = "cosine", grayNeighbor = null)
                }
                continue
            }
            if (lexical && lexicalOverlap(incoming, n)) {
                return Decision(id = n.id, reason = "lexical", grayNeighbor = null)
            }
            // Because neighbors are ranked in descending order, gray is the highest-cosine
            // neighbor above the floor that did not attach.
            if (gray == null) gray = n
        }

        return Decision(
            id = null,
            reason = "created",
            grayNeighbor = gray,
        )
    }

    /**
     * Jira/Slack keys found in the title or summary take precedence; otherwise keys
     * from [entityKeys] are used, unless there are more than three of them.
     */
    private fun ticketKeys(title: String, summary: String, entityKeys: List<String>): List<String> {
        val fromText = JiraSlackTickets.keys(listOf(title, summary))
        if (fromText.isNotEmpty()) return fromText
        val fromKeys = JiraSlackTickets.keys(entityKeys)
        // Four or more keys from entity keys count as none, so that side neither matches nor
        // conflicts on tickets.
        if (fromKeys.size > 3) return emptyList()
        return fromKeys
    }

    private fun neighborTickets(n: Neighbor): Set<String> =
        ticketKeys(n.title, n.summary, n.entityKeys).toSet()

    private fun intersect(a: Set<String>, b: Set<String>): Set<String> = a.intersect(b)

    /** Plain cosine similarity; 0.0 on dimension mismatch or zero vector. */
    fun cosine(a: DoubleArray, b: DoubleArray): Double {
        if (a.size != b.size || a.isEmpty()) return 0.0
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        val denom = sqrt(na) * sqrt(nb)
        return if (denom == 0.0) 0.0 else dot / denom
    }

    fun cosine(a: List<Double>, b: List<Double>): Double = cosine(a.toDoubleArray(), b.toDoubleArray())

    private fun lexicalOverlap(incoming: Incoming, neighbor: Neighbor): Boolean {
        val a = titleTokens(incoming.title)
        val b = titleTokens(neighbor.title)
        if (a.isEmpty() || b.isEmpty()) return false
        val inter = a.intersect(b).size
        val union = a.union(b).size
        // For example, {login, timeout, error} against {login, timeout, retry, android} gives 2/5
        // = 0.4, which attaches.
        return inter.toDouble() / union >= ATTACH_LEXICAL_JACCARD
    }

    /**
     * Lowercased ticket keys join the set whole and skip the length and stop-word filters. Only
     * the split words are filtered.
     */
    private fun titleTokens(title: String): Set<String> = ticketKeys(title, "", emptyList()).map { it.lowercase(Locale.ROOT) }
        .toSet() + title.lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), " ")
        .split(" ")
        .filter { it.length >= 3 && it !in STOP_WORDS }

    private val STOP_WORDS = setOf(
        "the", "and", "for", "with", "from", "that", "this", "into", "onto",
        "pr", "fix", "add", "update", "updated", "new",
    )
}
