/*
 * Reads the meeting-judge fixture JSON and turns its "cards" array into AskCard objects, each
 * holding a list of AskStatement entries. A caller finds the repo root with repoRootFromCwd, reads
 * the file with load, and then passes the parsed object to askCards.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ask.AskCard
import ai.pellevio.threadpool.ask.AskStatement
import java.io.File
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object MeetingJudgeFixture {
  fun repoRootFromCwd(): File {
    var dir: File? = File(System.getProperty("user.dir") ?: ".")
    // Checks at most six directories: the working directory and up to five ancestors. Once
    // parentFile is null, dir stays null and the remaining iterations return early.
    repeat(6) {
      val candidate = dir ?: return@repeat
      if (File(candidate, "scripts/meeting-judge-fixture.json").isFile) return candidate
      dir = candidate.parentFile
    }
    error("repo root not found")
  }

  fun load(root: File): JSONObject {
    val file = root.resolve("scripts/meeting-judge-fixture.json")
    return JSONObject(file.readText(StandardCharsets.UTF_8))
  }

  fun askCards(json: JSONObject): List<AskCard> {
    val arr = json.getJSONArray("cards")
    return (0 until arr.length()).map { i ->
      val o = arr.getJSONObject(i)
      val stmt = o.getJSONArray("statements")
      val statements = (0 until stmt.length()).map { j ->
        val s = stmt.getJSONObject(j)
        // A missing "when" becomes an empty string, and a missing or blank "kind" becomes null. A
        // missing "who" or "what" makes getString throw.
        AskStatement(
          who = s.getString("who"),
          whenText = s.optString("when", ""),
          what = s.getString("what"),
          kind = s.optString("kind").takeIf { it.isNotBlank() },
        )
      }
      AskCard(
        id = o.getString("id"),
        title = o.getString("title"),
        summary = o.getString("summary"),
        cosine = o.getDouble("cosine"),
        entityKeys = (0 until o.getJSONArray("entityKeys").length()).map { o.getJSONArray("entityKeys").getString(it) },
        people = (0 until o.getJSONArray("people").length()).map { o.getJSONArray("people").getString(it) },
        statements = statements,
      )
    }
  }
}
