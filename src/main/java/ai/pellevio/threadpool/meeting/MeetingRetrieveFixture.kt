package ai.pellevio.threadpool.meeting

import java.io.File
import org.json.JSONObject

/** Loads and scores the retrieval measurement fixture (scripts/meeting-retrieve-fixture.json at the repo root). */
object MeetingRetrieveFixture {
    data class Row(val question: String, val hits: List<MeetingIndexHit>, val top3: List<String>)

    fun load(root: File): List<Row> {
        val raw = JSONObject(root.resolve("scripts/meeting-retrieve-fixture.json").readText())
        val cases = raw.getJSONArray("cases")
        return (0 until cases.length()).map { i ->
            val c = cases.getJSONObject(i)
            val hs = c.getJSONArray("hits")
            Row(
                hits = (0 until hs.length()).map { j ->
                    val h = hs.getJSONObject(j)
                    val ek = h.getJSONArray("entityKeys")
                    // Only lastSeenAt is optional. A missing required field makes getString,
                    // getDouble or getJSONArray throw JSONException and abort the whole load.
                    MeetingIndexHit(
                        entityKeys = (0 until ek.length()).map { ek.getString(it) },
                        topicId = h.getString("topicId"),
                        title = h.getString("title"),
                        summary = h.getString("summary"),
                        cosine = h.getDouble("cosine"),
                        lastSeenAt = if (h.has("lastSeenAt")) h.getString("lastSeenAt") else null
                    )
                },
                top3 = c.getJSONArray("top3").let { arr -> (0 until arr.length()).map { arr.getString(it) } },
                question = c.getString("question")
            )
        }
    }

    /** Finds the folder holding the scripts/ fixture, going up at most 6 levels from the working directory. */
    fun repoRootFromCwd(): File {
        // If user.dir is unset, the search starts from the relative path ".".
        var d: File? = File(System.getProperty("user.dir") ?: ".")
        repeat(6) {
            // d becomes null past the filesystem root, and the remaining iterations then do
            // nothing. The six checks cover the working directory and its five nearest ancestors.
            d ?: return@repeat
            if (d!!.resolve("scripts/meeting-retrieve-fixture.json").isFile) return d!!
            d = d!!.parentFile
        }
        error("repo root not found")
    }

    /** Counts the rows whose candidate top 3 match the fixture's top 3 exactly; returns (total, correct). */
    fun score(rows: List<Row>): Pair<Int, Int> {
        var correct = 0
        for (r in rows) {
            val got = MeetingRetrieve.candidates(r.question, r.hits).first
            // The comparison is ordered list equality. Both the IDs and their order must match,
            // and a shorter list never matches.
            if (got == r.top3) correct++
        }
        // The pair is (total, correct). For example, 10 rows with 7 exact matches gives (10, 7).
        return rows.size to correct
    }
}
