/*
 * Helpers for labeling speaker keys: listing the keys used in closeout lines, adding a name to a
 * key-to-name map, and guessing attendee names from a free-text meeting context.
 */
package ai.pellevio.threadpool.meeting

object MeetingSpeakerMap {
    /**
     * A plain string sort, so "speaker_10" would come before "speaker_2".
     */
    fun distinctKeys(lines: List<MeetingCloseout.Line>): List<String> =
        lines.map { it.speakerKey }.distinct().sorted()

    fun applyLabel(
        map: Map<String, String>,
        key: String,
        name: String,
    ): Map<String, String> {
        val trimmed = name.trim()
        // A blank name leaves the map unchanged and does not remove an existing label.
        if (trimmed.isEmpty()) {
            return map
        }
        // Returns a new map and replaces any earlier label for the key.
        return map + (key to trimmed)
    }

    /** Best-effort: names after "with", split on commas and "and", deduplicated ignoring case. */
    fun parseAttendeeNames(context: String): List<String> {
        val trimmed = context.trim()
        if (trimmed.isEmpty()) {
            return emptyList()
        }
        val withRegex = Regex("\\bwith\\b", RegexOption.IGNORE_CASE)
        val withMatch = withRegex.find(trimmed) ?: return emptyList()
        // Only text after the first "with" is used: "Sync with Ann and Bo, Cy" leaves "Ann and Bo,
        // Cy", giving Ann, Bo and Cy.
        val rest = trimmed.substring(withMatch.range.last + 1).trim()
        if (rest.isEmpty()) {
            return emptyList()
        }
        val seen = mutableSetOf<String>()
        return rest
            .replace(Regex("\\band\\b", RegexOption.IGNORE_CASE), ",")
            .split(",")
            .map { it.trim() }
            .filter { name ->
                val key = name.lowercase()
                // seen.add is false for a repeat, so the first spelling of a name is kept.
                name.isNotEmpty() && seen.add(key)
            }
    }
}
