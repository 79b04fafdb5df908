/*
 * Replays fixture topics and questions through two retrieval paths and counts how many of their
 * top-3 topic ids agree. Each topic and each question gets an embedding from its group number.
 * Both paths share one cosine pre-filter of up to eight nearest topics. They differ only in the
 * cards handed to AskRank: full cards with people and statements, or index cards without them. The
 * loaders read the fixture and a stored baseline from the directory found by repoRootFromCwd.
 */
package ai.pellevio.threadpool.ask

import ai.pellevio.threadpool.ingest.ClusterReplay
import java.io.File
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deterministic replay harness: measures top-3 retrieval overlap between
 * edge (full compact cards) and local (index cards) context sources.
 * No LLM calls, no timestamps — same topics + questions => identical snapshot.
 */
object AskOverlap {

    // ---------- spec -> replay objects ----------

    fun expand(spec: AskOverlapTopicSpec): AskOverlapTopic = AskOverlapTopic(
        id = spec.id,
        title = spec.title,
        summary = spec.summary ?: "",
        entityKeys = spec.entityKeys ?: emptyList(),
        embedding = ClusterReplay.embedGroup(spec.embedGroup),
        people = spec.people ?: emptyList(),
        statements = (spec.statements ?: emptyList()).map {
            // A missing statement time becomes an empty string here, while a missing kind stays
            // null.
            AskStatement(it.who, it.whenText ?: "", it.what, it.kind)
        },
    )

    // ---------- cosine + retrieval ----------

    private fun cosine(a: DoubleArray, b: DoubleArray): Double {
        // Empty vectors, vectors of different lengths and all-zero vectors score 0.0 instead of
        // failing.
        if (a.isEmpty() || a.size != b.size) return 0.0
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        // For a = [1, 0] and b = [1, 1]: dot is 1 and denom is 1 × √2 ≈ 1.414, so the score is
        // about 0.707.
        val denom = sqrt(na) * sqrt(nb)
        return if (denom == 0.0) 0.0 else dot / denom
    }

    /**
     * Scores every topic and keeps the k highest. The sort is stable, so tied scores keep their
     * order in topics, and fewer than k topics are all returned.
     */
    private fun nearest(
        topics: List<AskOverlapTopic>,
        query: DoubleArray,
        k: Int = ASK_K,
    ): List<Pair<AskOverlapTopic, Double>> =
        topics
            .map { it to cosine(query, it.embedding) }
            .sortedByDescending { it.second }
            .take(k)

    /**
     * Carries people and statements, the extra content the edge path gives AskRank.
     */
    private fun fullCard(topic: AskOverlapTopic, score: Double) = AskCard(
        id = topic.id,
        title = topic.title,
        summary = topic.summary,
        cosine = score,
        entityKeys = topic.entityKeys,
        people = topic.people,
        statements = topic.statements,
    )

    /**
     * Leaves people and statements to AskCard's defaults, so ranking sees only title, summary,
     * keys and score.
     */
    private fun indexCard(topic: AskOverlapTopic, score: Double) = AskCard(
        id = topic.id,
        title = topic.title,
        summary = topic.summary,
        cosine = score,
        entityKeys = topic.entityKeys,
    )

    /** EDGE: AskRank over FULL compact cards (title/summary/keys/people/statements). */
    fun edgeRetrieveTop3(question: String, query: DoubleArray, topics: List<AskOverlapTopic>): List<String> =
        AskRank.rankAskCards(question, nearest(topics, query).map { (t, s) -> fullCard(t, s) })
            .take(ASK_SEND)
            .map { it.id }

    /** LOCAL: AskRank over INDEX cards (title/summary/keys only). */
    fun localRetrieveTop3(question: String, query: DoubleArray, topics: List<AskOverlapTopic>): List<String> =
        AskRank.rankAskCards(question, nearest(topics, query).map { (t, s) -> indexCard(t, s) })
            .take(ASK_SEND)
            .map { it.id }

    /**
     * Counts each id of a that appears in b, so duplicates in a count more than once; a = [x, y,
     * z] and b = [y, z, w] gives 2.
     */
    fun overlapCount(a: List<String>, b: List<String>): Int {
        val bSet = b.toSet()
        return a.count { it in bSet }
    }

    /** One deterministic result per question (no timestamps). */
    fun score(topics: List<AskOverlapTopicSpec>, questions: List<AskOverlapQuestionSpec>): List<AskOverlapResult> {
        // Topics are expanded once and reused for every question.
        val expandedTopics = topics.map { expand(it) }
        return questions.map { q ->
            val query = ClusterReplay.embedGroup(q.embedGroup)
            // Both paths get the same query vector, so any difference in their ids comes from card
            // content alone.
            val edge = edgeRetrieveTop3(q.question, query, expandedTopics)
            val local = localRetrieveTop3(q.question, query, expandedTopics)
            AskOverlapResult(
                question = q.question,
                edgeTop3 = edge,
                localTop3 = local,
                overlap = overlapCount(local, edge),
            )
        }
    }

    // ---------- fixture loader (from repo root) ----------

    fun repoRootFromCwd(): File {
        var dir = File(System.getProperty("user.dir") ?: ".")
        // Checks the starting directory and its next five ancestors for the fixture, returning the
        // first one that holds it.
        repeat(6) {
            if (File(dir, "scripts/ask-overlap-fixture.json").isFile) return dir
            // When there is no parent, the directory just checked is returned even though it lacks
            // the fixture.
            dir = dir.parentFile ?: return dir
        }
        // With no match after six checks, this is the sixth ancestor, which was never checked
        // itself.
        return dir
    }

    /**
     * Number of nearest topics the cosine filter passes on to ranking.
     */
    private const val ASK_K = 8
    /**
     * Number of ranked ids kept per path and compared.
     */
    private const val ASK_SEND = 3

    /**
     * Both arrays are required; a missing file or key throws rather than yielding empty lists.
     */
    fun loadFixture(root: File = repoRootFromCwd()): Pair<List<AskOverlapTopicSpec>, List<AskOverlapQuestionSpec>> {
        val obj = JSONObject(root.resolve("scripts/ask-overlap-fixture.json").readText())
        val topics = toTopicSpecs(obj.getJSONArray("topics"))
        val questions = toQuestionSpecs(obj.getJSONArray("questions"))
        return topics to questions
    }

    /**
     * Reads a stored snapshot in the same result shape that score produces.
     */
    fun loadBaseline(root: File = repoRootFromCwd()): AskOverlapBaseline {
        val obj = JSONObject(root.resolve("scripts/ask-overlap-baseline.json").readText())
        return AskOverlapBaseline(
            questionCount = obj.getInt("questionCount"),
            totalOverlap = obj.getInt("totalOverlap"),
            results = toResults(obj.getJSONArray("results")),
        )
    }

    // ---------- JSON helpers ----------

    private fun toTopicSpecs(arr: JSONArray): List<AskOverlapTopicSpec> =
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { o ->
                AskOverlapTopicSpec(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    summary = o.optString("summary").takeIf { it.isNotBlank() },
                    entityKeys = o.optJSONArray("entityKeys")?.let(::toStringList),
                    embedGroup = o.getInt("embedGroup"),
                    people = o.optJSONArray("people")?.let(::toStringList),
                    statements = o.optJSONArray("statements")?.let(::toStatementSpecs),
                )
            }
        }

    private fun toQuestionSpecs(arr: JSONArray): List<AskOverlapQuestionSpec> =
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { o ->
                AskOverlapQuestionSpec(
                    question = o.getString("question"),
                    embedGroup = o.getInt("embedGroup"),
                )
            }
        }

    /**
     * who and what are required. optString yields an empty string for an absent key, so a missing
     * or blank when or kind becomes null.
     */
    private fun toStatementSpecs(arr: JSONArray): List<AskOverlapStatementSpec> =
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { o ->
                AskOverlapStatementSpec(
                    who = o.getString("who"),
                    whenText = o.optString("when").takeIf { it.isNotBlank() },
                    what = o.getString("what"),
                    kind = o.optString("kind").takeIf { it.isNotBlank() },
                )
            }
        }

    private fun toStringList(arr: JSONArray): List<String> =
        (0 until arr.length()).map { arr.getString(it) }

    /**
     * The stored overlap is taken as written, not recomputed from the two id lists.
     */
    private fun toResults(arr: JSONArray): List<AskOverlapResult> =
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { o ->
                AskOverlapResult(
                    question = o.getString("question"),
                    edgeTop3 = toStringList(o.getJSONArray("edgeTop3")),
                    localTop3 = toStringList(o.getJSONArray("localTop3")),
                    overlap = o.getInt("overlap"),
                )
            }
        }
}
