/*
 * Groups fetched messages into conversations by linking Message-ID, In-Reply-To and References.
 * Each group is named by a root id, which placeId prefixes with "imap:".
 */
package ai.pellevio.threadpool.imap

/** Group fetched headers into conversation roots. */
object ImapThreading {

    /**
     * The order of preference is the first non-empty reference, then In-Reply-To, then Message-ID,
     * then the uid.
     */
    fun rootId(msg: ImapFetchedMessage): String {
        msg.references.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (msg.inReplyTo.isNotEmpty()) return msg.inReplyTo
        if (msg.messageId.isNotEmpty()) return msg.messageId
        return "uid-${msg.uid}"
    }

    fun group(messages: List<ImapFetchedMessage>): Map<String, List<ImapFetchedMessage>> {
        val byKey = LinkedHashMap<String, MutableList<ImapFetchedMessage>>()
        val resolved = LinkedHashMap<String, String>()
        fun key(msg: ImapFetchedMessage) = msg.messageId.ifEmpty { "uid-${msg.uid}" }
        // The first pass records each message's own root, so links to messages later in the list
        // still resolve. Messages that share a Message-ID keep the last one's root.
        for (msg in messages) resolved[key(msg)] = rootId(msg)
        for (msg in messages) {
            val self = key(msg)
            var root = resolved[self] ?: self
            if (msg.inReplyTo.isNotEmpty()) {
                root = resolved[msg.inReplyTo] ?: root
            }
            // The first known reference decides the root.
            for (ref in msg.references) {
                val r = resolved[ref]
                if (r != null) {
                    root = r
                    break
                }
            }
            resolved[self] = root
            byKey.getOrPut(root) { mutableListOf() }.add(msg)
        }
        return byKey
    }

    fun placeId(root: String) = "imap:$root"
}
