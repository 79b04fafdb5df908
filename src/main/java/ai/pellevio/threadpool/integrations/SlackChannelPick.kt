/*
 * Represents a Slack conversation the user picked and provides display labels for it. `parseMeta`
 * rebuilds stored picks from either bare id strings or id/name/kind maps, held in a Kotlin list or
 * an org.json array.
 */
package ai.pellevio.threadpool.integrations

import org.json.JSONArray
import org.json.JSONObject

data class SlackChannelPick(
    val id: String,
    val name: String,
    val kind: String,
) {
    /**
     * Falls back to the id when the name is blank.
     */
    val label: String get() = name.ifBlank { id }
    /**
     * Any unrecognised kind, "channel" included, is shown as "channel".
     */
    val kindLabel: String get() = when (kind) {
        "im" -> "DM"
        "mpim" -> "Group DM"
        "group" -> "private"
        else -> "channel"
    }

    companion object {
        /** Parses a list (or JSONArray) of channel ids or {id,name,kind} maps, skipping blank and duplicate ids. */
        fun parseMeta(raw: Any?): List<SlackChannelPick> {
            // JSONObject elements are turned into maps so both input forms share the Map branch
            // below. Any other raw type yields an empty list.
            val list: List<*> = when (raw) {
                is List<*> -> raw
                is JSONArray -> (0 until raw.length()).map { i ->
                    raw.opt(i).let { v -> if (v is JSONObject) v.keys().asSequence().associateWith { v.opt(it) } else v }
                }
                else -> return emptyList()
            }
            val seen = mutableSetOf<String>()
            return list.mapNotNull { item ->
                when (item) {
                    is String -> {
                        val id = item.trim()
                        // Because `seen.add` returns false for a repeat, the first occurrence of
                        // an id wins. An id starting with "D" is guessed to be a DM, so "D123"
                        // gets kind "im" and shows as "DM".
                        if (id.isEmpty() || !seen.add(id)) null
                        else SlackChannelPick(id, id, if (id.startsWith("D")) "im" else "channel")
                    }
                    is Map<*, *> -> {
                        // A missing name defaults to the id, and an explicit kind overrides the
                        // D-prefix guess. Items that are neither strings nor maps are dropped.
                        val id = item["id"]?.toString()?.trim().orEmpty()
                        if (id.isEmpty() || !seen.add(id)) null
                        else SlackChannelPick(
                            id = id,
                            name = item["name"]?.toString()?.trim().orEmpty().ifEmpty { id },
                            kind = item["kind"]?.toString()?.trim().orEmpty()
                                .ifEmpty { if (id.startsWith("D")) "im" else "channel" },
                        )
                    }
                    else -> null
                }
            }
        }
    }
}
