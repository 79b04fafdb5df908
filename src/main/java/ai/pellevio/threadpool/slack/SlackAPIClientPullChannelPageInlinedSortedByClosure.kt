package ai.pellevio.threadpool.slack

class SlackAPIClientPullChannelPageInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Missing or unparsable timestamps sort as 0.0
        val x = (a as SlackAPIClient.SlackMessage).ts?.toDoubleOrNull() ?: 0.0
        val y = (b as SlackAPIClient.SlackMessage).ts?.toDoubleOrNull() ?: 0.0
        return compareValues(x, y)
    }
}
