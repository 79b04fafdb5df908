/*
 * Builds display strings for topic details: fixed labels for statement kinds and platforms, a
 * place-plus-preview line per source link, and a joined summary line per person.
 */
package ai.pellevio.threadpool.topics

object TopicDetailFormatting {
    fun statementKind(kind: String?): String {
        // Matching ignores case; an unknown non-blank kind passes through unchanged, while null or
        // blank gives a dash.
        return when (kind?.lowercase()) {
            "ask" -> "Ask"
            "commitment" -> "Commitment"
            "decision" -> "Decision"
            "opinion" -> "Opinion"
            "action" -> "Action"
            else -> kind?.takeIf { it.isNotBlank() } ?: "—"
        }
    }

    fun platformLabel(platform: String): String {
        // Imap and gmail fold into Email; a blank unknown value becomes Unknown.
        return when (platform.lowercase()) {
            "slack" -> "Slack"
            "email", "imap", "gmail" -> "Email"
            "github" -> "GitHub"
            "jira" -> "Jira"
            else -> platform.ifBlank { "Unknown" }
        }
    }

    fun sourceLinkLabel(link: TopicSourceLink, people: List<TopicPersonDetail>): String {
        val base = when {
            // A DM is detected by place or label; unless the label already says "DM with", at most
            // four people's names are listed.
            link.place == "dm" || link.placeLabel == "DM" || link.placeLabel.startsWith("DM") ->
                if (link.placeLabel.startsWith("DM with")) {
                    link.placeLabel
                } else {
                    val names = people.map { it.name }
                    if (names.isEmpty()) link.placeLabel.ifBlank { "Slack DM" }
                    else "DM with ${names.take(4).joinToString(", ")}"
                }
            link.placeLabel.isBlank() -> link.place.ifBlank { "source" }
            link.placeLabel == "channel" -> link.place.ifBlank { "source" }
            link.placeLabel == "dm" -> link.place.ifBlank { "source" }
            else -> link.placeLabel
        }
        // Keeps the first 20 whitespace-separated words, so a 30-word preview is cut to 20.
        val preview = link.preview
            .split(Regex("\\s+"))
            .take(20)
            .joinToString(" ")
        return if (preview.isNotBlank()) "$base — $preview" else base
    }

    /**
     * Blank parts and dashes, including the dash for a missing time, are dropped before joining.
     */
    fun personMeta(person: TopicPersonDetail): String {
        return listOf(
            TopicFormatting.formatTopicTime(person.lastAt),
            person.involvement,
            person.relation,
        ).filter { it.isNotBlank() && it != "—" }.joinToString(" · ")
    }
}
