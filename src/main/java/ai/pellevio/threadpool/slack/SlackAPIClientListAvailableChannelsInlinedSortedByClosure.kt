package ai.pellevio.threadpool.slack

import ai.pellevio.threadpool.integrations.SlackChannelPick

class SlackAPIClientListAvailableChannelsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val x = (a as SlackChannelPick).name.lowercase()
        val y = (b as SlackChannelPick).name.lowercase()
        return compareValues(x, y)
    }
}
