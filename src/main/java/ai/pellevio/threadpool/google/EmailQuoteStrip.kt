/*
 * Reduces email bodies to the text each message adds itself. stripQuotedHistory cuts at the
 * earliest reply or forward marker and drops quote lines. htmlToText flattens HTML, then calls it.
 * uniqueNewContent builds on both, using a caller-owned set of normalized bodies so repeated text
 * comes back empty.
 */
package ai.pellevio.threadpool.google

object EmailQuoteStrip {
    /**
     * seen is mutated and should live across all messages of one thread; keys are lowercased with
     * whitespace runs collapsed.
     */
    fun uniqueNewContent(raw: String, seen: MutableSet<String>): String {
        val fresh = stripQuotedHistory(raw)
        val key = normalize(fresh)
        // Bodies under 8 normalized characters return "" and are not recorded; for example,
        // "thanks!" has 7.
        if (key.length < 8) return ""
        // An earlier key equal to or containing this one suppresses it; this one containing an
        // earlier key suppresses it only when that key is over 40 characters long.
        if (seen.any { prior ->
                prior == key ||
                    prior.contains(key) ||
                    (key.contains(prior) && prior.length > 40)
            }) {
            return ""
        }
        seen += key
        return fresh
    }

    fun stripQuotedHistory(text: String): String {
        // CRLF becomes LF so the line-anchored patterns and the blank-line collapse below match.
        var s = text.replace("\r\n", "\n")
        val cutters = listOf(
            Regex("^On .{8,160} wrote:\\s*$", RegexOption.MULTILINE),
            Regex("^-{2,}\\s*Original Message\\s*-{2,}", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)),
            Regex("^-{5,}\\s*Forwarded message\\s*-{5,}", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)),
            Regex("^From:\\s.+\\n(?:Sent|Date):\\s", RegexOption.MULTILINE),
            Regex("^_{8,}\\s*$", RegexOption.MULTILINE),
            Regex("^\\s*-----+\\s*$", RegexOption.MULTILINE)
        )
        // Each pattern's first match is checked, and the cut is the earliest accepted start across
        // all patterns.
        var cut = s.length
        for (re in cutters) {
            re.find(s)?.let { m ->
                if (m.range.first >= 12) {
                    cut = minOf(cut, m.range.first)
                }
            }
        }
        s = s.take(cut)
        s = s.lines()
            .filterNot { ln -> ln.startsWith(">") || ln.startsWith("> ") }
            .joinToString("\n")
        // Repeated until stable: four newlines become three, then two.
        while (s.contains("\n\n\n")) {
            s = s.replace("\n\n\n", "\n\n")
        }
        return s.trim()
    }

    fun htmlToText(html: String): String {
        var s = html
        // Style and blockquote blocks go before the generic tag strip so their inner text does not
        // survive; a gmail_quote div drops everything to the end.
        s = s.replace(Regex("<style[\\s\\S]*?</style>"), "")
        s = s.replace(Regex("<blockquote[\\s\\S]*?</blockquote>"), "")
        s = s.replace(Regex("<div[^>]*class=\"gmail_quote\"[\\s\\S]*$", RegexOption.IGNORE_CASE), "")
        // Breaks and closing p/div tags become newlines before tags are stripped, keeping
        // line-based markers detectable.
        s = s.replace(Regex("<br\\s*/?>"), "\n")
        s = s.replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n")
        s = s.replace(Regex("</div>", RegexOption.IGNORE_CASE), "\n")
        s = s.replace(Regex("<[^>]+>"), "")
        s = s.replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
        return stripQuotedHistory(s)
    }

    /**
     * Returns the pair (name, email): "Name <box>" splits at the angle brackets, text with '@' is
     * the email only, other text is the name only, and empty gives two nulls.
     */
    fun parseFrom(raw: String): Pair<String?, String?> {
        val value = raw.trim()
        val lt = value.indexOf('<')
        val gt = value.lastIndexOf('>')
        if (lt >= 0 && gt > lt) {
            val name = value.substring(0, lt).trim().trim('"', ' ').ifEmpty { null }
            val email = value.substring(lt + 1, gt).trim().ifEmpty { null }
            return Pair(name, email)
        }
        if (value.contains('@')) return Pair(null, value)
        return Pair(value.ifEmpty { null }, null)
    }

    /**
     * Stacked prefixes are removed in a loop, so "Re: Fwd: RE: Plan" gives "Plan"; an empty result
     * becomes "(no subject)".
     */
    fun normalizeSubject(subject: String): String {
        var s = subject.trim()
        while (true) {
            val l = s.lowercase()
            when {
                l.startsWith("re:") -> s = s.drop(3).trim()
                l.startsWith("fwd:") -> s = s.drop(4).trim()
                l.startsWith("fw:") -> s = s.drop(3).trim()
                else -> break
            }
        }
        return s.ifEmpty { "(no subject)" }
    }

    /**
     * Null or blank gives ""; brackets are removed only when both are present, so "<id@host>"
     * gives "id@host".
     */
    fun normalizeMessageId(raw: String?): String {
        var v = raw?.trim().orEmpty()
        if (v.isEmpty()) return ""
        if (v.startsWith("<") && v.endsWith(">")) {
            v = v.substring(1, v.length - 1)
        }
        return v
    }

    private fun normalize(text: String): String =
        text.lowercase().replace(Regex("\\s+"), " ").trim()
}
