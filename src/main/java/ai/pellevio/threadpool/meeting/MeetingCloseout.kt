/*
 * Turns captured meeting transcript entries into speaker-labelled lines, a readable transcript,
 * quote statements and a thread draft, plus a prompt that asks for a summary. Entries become Line
 * values first, and each later step resolves speaker names through the same key-to-name map.
 * Callers are expected to check canCloseout before building output, because it blocks closeout
 * while anonymous speakers still lack names. The object keeps no state between calls.
 */
package ai.pellevio.threadpool.meeting

import java.time.Instant

/**
 * Turns meeting transcript entries into named transcripts, statements and thread drafts.
 */
object MeetingCloseout {
    /**
     * Used as the prefix of each draft's platformItemId, so session "abc" becomes "meeting:abc".
     */
    const val PLATFORM = "meeting"
    /**
     * Keys with this prefix count as anonymous, and they need a name in the map before closeout
     * unless confirmation is skipped.
     */
    const val ANONYMOUS_SPEAKER_PREFIX = "speaker_"

    data class Line(
        val speakerKey: String,
        val text: String,
        val whenText: String,
    )

    data class ThreadDraft(
        val platformItemId: String,
        val title: String,
        val summary: String,
        val statements: List<Map<String, String>>,
        val entityKeys: List<String>,
        val participants: List<Map<String, String>>,
        val lastActivity: String,
    )

    // Entries containing the placeholder status line are left out.
    fun linesFromEntries(entries: List<MeetingTranscriptEntry>, placeholderLine: String = "Listening — on-device STT active."): List<Line> =
        entries
            .filterNot { it.text.contains(placeholderLine) }
            .map { e ->
                Line(
                    speakerKey = e.speakerKey,
                    text = e.text,
                    whenText = e.at ?: Instant.now().toString(),
                )
            }

    /**
     * A non-blank mapped name wins even for "me". Otherwise a prefixed key is title-cased word by
     * word, so "speaker_2" becomes "Speaker 2", and any other key is returned trimmed.
     */
    fun resolveSpeakerName(speakerKey: String, map: Map<String, String>): String {
        val key = speakerKey.trim()
        if (key.isEmpty()) return "Unknown"
        map[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (key == "me") return "Me"
        if (key.startsWith(ANONYMOUS_SPEAKER_PREFIX)) {
            return key.replace('_', ' ')
                .split(' ')
                .joinToString(" ") { part -> part.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() } }
        }
        return key
    }

    /**
     * Each anonymous key appears once, whatever its line count, and the keys are sorted for a
     * stable order; a blank or missing map entry counts as unlabeled.
     */
    fun unlabeledSpeakerKeys(lines: List<Line>, map: Map<String, String>): List<String> =
        lines
            .map { it.speakerKey }
            .distinct()
            .filter { key ->
                key != "me" &&
                    key.startsWith(ANONYMOUS_SPEAKER_PREFIX) &&
                    (map[key] ?: "").trim().isEmpty()
            }
            .sorted()

    /**
     * An empty transcript can never be closed out, even when speaker confirmation is skipped.
     */
    fun canCloseout(
        lines: List<Line>,
        map: Map<String, String>,
        skipSpeakerConfirm: Boolean = false,
    ): Boolean {
        if (lines.isEmpty()) return false
        if (skipSpeakerConfirm) return true
        return unlabeledSpeakerKeys(lines, map).isEmpty()
    }

    /**
     * Each line renders as "[when] name: text", and lines are joined with newlines.
     */
    fun formatNamedTranscript(lines: List<Line>, map: Map<String, String>): String =
        lines.joinToString("\n") { line ->
            val name = resolveSpeakerName(line.speakerKey, map)
            "[${line.whenText}] $name: ${line.text}"
        }

    /**
     * Every line becomes one "quote" statement, keeping the input order.
     */
    fun buildStatements(lines: List<Line>, map: Map<String, String>): List<Map<String, String>> =
        lines.map { line ->
            mapOf(
                "who" to resolveSpeakerName(line.speakerKey, map),
                "when" to line.whenText,
                "what" to line.text,
                "kind" to "quote",
            )
        }

    fun buildThreadDraft(
        sessionId: String,
        title: String,
        summary: String,
        lines: List<Line>,
        map: Map<String, String>,
        entityKeys: List<String>,
        attendees: List<String>,
        lastActivity: String?,
    ): ThreadDraft {
        // The linked set removes duplicates across resolved speakers and trimmed attendees, then
        // the placeholder names "Me" and "Unknown" and blanks are dropped.
        val namedParticipants = linkedSetOf<String>().apply {
            for (line in lines) {
                add(resolveSpeakerName(line.speakerKey, map))
            }
            for (name in attendees) {
                add(name.trim())
            }
        }
            .filter { it.isNotBlank() && it != "Me" && it != "Unknown" }
            .sorted()

        // The title defaults to "Meeting notes" when blank. lastActivity falls back to the last
        // line's time, then to the current instant when there are no lines.
        return ThreadDraft(
            platformItemId = "$PLATFORM:${sessionId}",
            title = title.trim().ifEmpty { "Meeting notes" },
            summary = summary.trim(),
            statements = buildStatements(lines, map),
            entityKeys = entityKeys.distinct().sorted(),
            participants = namedParticipants.map { mapOf("name" to it) },
            lastActivity = lastActivity ?: lines.lastOrNull()?.whenText ?: Instant.now().toString(),
        )
    }

    /**
     * The prompt embeds the transcript and requests JSON with title, summary, entityKeys and
     * decisions fields.
     */
    fun buildSummaryPrompt(meetingTitle: String, namedTranscript: String): String =
        """
        Summarize this meeting transcript for a work topic graph. Use ONLY what was said.

        Meeting: $meetingTitle

        Transcript:
        $namedTranscript

        Return JSON:
        {"title":"short topic title","summary":"2-4 sentences","entityKeys":["PROJ-123"],"decisions":["optional bullet decisions"]}
        entityKeys: ticket keys, repo refs, or product names explicitly mentioned. Omit if none.
    """.trimIndent()
}
