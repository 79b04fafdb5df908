/*
 * Orders Slack messages by numeric ts, so pullChannelPage returns them oldest first, compared as
 * numbers rather than as strings.
 */
package ai.pellevio.threadpool.slack

class SlackAPIClientPullChannelPageByTsComparator : Comparator<SlackAPIClient.SlackMessage> {
    override fun compare(a: SlackAPIClient.SlackMessage, b: SlackAPIClient.SlackMessage): Int {
        // Missing or unparsable timestamps sort as 0.0
        val x = a.ts?.toDoubleOrNull() ?: 0.0
        val y = b.ts?.toDoubleOrNull() ?: 0.0
        return compareValues(x, y)
    }
}
