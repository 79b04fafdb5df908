/*
 * Checks the classifier against a JSON fixture. repoRootFromCwd walks up from the working
 * directory to the folder that holds scripts/meeting-utterance-fixture.json, load reads that
 * file's cases array into rows, and score counts the rows that classify labels correctly.
 */
package ai.pellevio.threadpool.meeting

import java.io.File
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object MeetingUtteranceFixture {
    fun load(root: File): List<MeetingUtteranceFixtureRow> {
        val raw = JSONObject(
            root.resolve("scripts/meeting-utterance-fixture.json")
                .readText(StandardCharsets.UTF_8),
        )
        val cases = raw.getJSONArray("cases")
        return (0 until cases.length()).map { i ->
            val c = cases.getJSONObject(i)
            // valueOf needs the kind string to match an enum name exactly, including lowercase, or
            // it throws.
            MeetingUtteranceFixtureRow(
                text = c.getString("text"),
                kind = MeetingUtteranceKind.valueOf(c.getString("kind")),
            )
        }
    }

    /**
     * Checks the start directory and up to five parents. It throws IllegalStateException at the
     * filesystem root or when the steps run out.
     */
    fun repoRootFromCwd(): File {
        var dir = File(System.getProperty("user.dir") ?: ".")
        repeat(6) {
            if (File(dir, "scripts/meeting-utterance-fixture.json").isFile) return dir
            dir = dir.parentFile ?: error("repo root not found")
        }
        error("repo root not found")
    }

    fun score(rows: List<MeetingUtteranceFixtureRow>): Pair<Int, Int> {
        var correct = 0
        for (row in rows) {
            if (MeetingUtterance.classify(row.text) == row.kind) correct++
        }
        // Returns the total first and then the correct count; an empty list gives 0 to 0.
        return rows.size to correct
    }
}
