package ai.pellevio.threadpool.imap

import java.util.Date

class ImapClient(private val settings: ImapConnectionSettings, private val password: String) {
    private val stream = ImapStream()
    private var tagCounter = 0

    fun connect() {
        stream.connect(settings.host, settings.port, settings.tls)
        readTaggedResponse(null)

        when (settings.tls.lowercase()) {
            "starttls" -> {
                val tag = nextTag()
                stream.write("$tag STARTTLS")
                val resp = readTaggedResponse(tag)
                if (!resp.uppercase().contains(" OK ")) {
                    throw ImapClientException("IMAP TLS failed: $resp")
                }
                stream.upgradeStartTls(settings.host)
            }
        }

        val loginTag = nextTag()
        stream.write("$loginTag LOGIN ${imapQuote(settings.username)} ${imapQuote(password)}")
        val loginResp = readTaggedResponse(loginTag)
        if (!loginResp.uppercase().contains(" OK ")) {
            throw ImapClientException("IMAP login failed — check username and password")
        }
    }

    fun disconnect() {
        runCatching {
            stream.write("${nextTag()} LOGOUT")
        }
        stream.close()
    }

    fun discoverThreadHeaders(since: Date, maxThreads: Int): List<ImapFetchedMessage> {
        selectInbox()
        val sinceStr = imapDate(since)
        val uids = uidSearch("SINCE $sinceStr")
        val flagged = uidSearch("FLAGGED SINCE $sinceStr")
        val candidates = (uids + flagged).toSet().sorted().takeLast(maxThreads)
        if (candidates.isEmpty()) return emptyList()
        return uidFetchHeaders(candidates)
    }

    fun fetchThread(uids: List<Int>): List<ImapFetchedMessage> {
        if (uids.isEmpty()) return emptyList()
        selectInbox()
        return uidFetchBodies(uids.sorted())
    }

    fun searchHistoryBefore(
        before: Date,
        subject: String?,
        from: String?,
        to: String?,
        maxResults: Int = 20,
    ): List<ImapFetchedMessage> {
        val subj = subject?.trim().orEmpty()
        val fromAddr = from?.trim().orEmpty()
        val toAddr = to?.trim().orEmpty()
        if (subj.isEmpty() && fromAddr.isEmpty() && toAddr.isEmpty()) {
            throw ImapClientException("IMAP history search needs SUBJECT, FROM, or TO")
        }
        selectInbox()
        val criteria = mutableListOf("BEFORE ${imapDate(before)}")
        if (subj.isNotEmpty()) criteria.add("SUBJECT \"${sanitizeSearchTerm(subj)}\"")
        if (fromAddr.isNotEmpty()) criteria.add("FROM \"${sanitizeSearchTerm(fromAddr)}\"")
        if (toAddr.isNotEmpty()) criteria.add("TO \"${sanitizeSearchTerm(toAddr)}\"")
        val uids = uidSearch(criteria.joinToString(" ")).sorted().takeLast(maxResults)
        if (uids.isEmpty()) return emptyList()
        return uidFetchHeaders(uids)
    }

    // Drops characters that could end the quoted string or the command line.
    private fun sanitizeSearchTerm(value: String): String =
        value.filterNot { it == '"' || it == '\\' || it == '\r' || it == '\n' }

    private fun selectInbox() {
        val tag = nextTag()
        stream.write("$tag SELECT INBOX")
        readTaggedResponse(tag)
    }

    private fun uidSearch(criteria: String): List<Int> {
        val tag = nextTag()
        stream.write("$tag UID SEARCH $criteria")
        val resp = readTaggedResponse(tag)
        val idx = resp.indexOf("SEARCH")
        if (idx < 0) return emptyList()
        return resp.substring(idx + "SEARCH".length).trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .mapNotNull { it.toIntOrNull() }
    }

    private fun uidFetchHeaders(uids: List<Int>): List<ImapFetchedMessage> {
        val out = mutableListOf<ImapFetchedMessage>()
        for (chunk in uids.chunked(40)) {
            val tag = nextTag()
            stream.write(
                "$tag UID FETCH ${uidSet(chunk)} " +
                    "(UID INTERNALDATE FLAGS BODY.PEEK[HEADER.FIELDS (MESSAGE-ID IN-REPLY-TO REFERENCES SUBJECT FROM DATE)])"
            )
            out.addAll(parseFetch(readTaggedResponseLines(tag), false))
        }
        return out
    }

    private fun uidFetchBodies(uids: List<Int>): List<ImapFetchedMessage> {
        val tag = nextTag()
        stream.write("$tag UID FETCH ${uidSet(uids)} (UID INTERNALDATE FLAGS BODY.PEEK[])")
        return parseFetch(readTaggedResponseLines(tag), true)
    }

    private fun readTaggedResponse(expectTag: String?): String =
        readTaggedResponseLines(expectTag).joinToString("\n")

    // With no tag, reads until the server greeting; otherwise until the tagged completion line.
    private fun readTaggedResponseLines(expectTag: String?): List<String> {
        val lines = mutableListOf<String>()
        while (true) {
            val line = stream.readLine()
            if (line.isEmpty()) continue
            lines.add(line)
            val upper = line.uppercase()
            if (expectTag == null) {
                if ((line.startsWith("*") && (upper.contains(" OK") || upper.contains(" PREAUTH") || upper.contains(" BYE"))) ||
                    upper.contains(" OK ")
                ) return lines
            } else if (!line.startsWith("*") && line.startsWith(expectTag)) {
                return lines
            }
        }
    }

    private fun nextTag(): String {
        tagCounter += 1
        return "tp$tagCounter"
    }
}
