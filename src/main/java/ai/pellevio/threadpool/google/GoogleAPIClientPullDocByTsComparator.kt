/*
 * Orders messages by comparing ts as strings, and a null ts sorts as empty, before all others.
 */
package ai.pellevio.threadpool.google

import ai.pellevio.threadpool.api.SlackDraftMessage

import java.util.Comparator

class GoogleAPIClientPullDocByTsComparator :
    Comparator<SlackDraftMessage> {
    override fun compare(
        lhs: SlackDraftMessage,
        rhs: SlackDraftMessage,
    ): Int = (lhs.ts ?: "").compareTo(rhs.ts ?: "")
}
