/*
 * Orders channel picks by lowercased name, so the picker list from listAvailableChannels reads
 * alphabetically whatever the case.
 */
package ai.pellevio.threadpool.slack

import ai.pellevio.threadpool.integrations.SlackChannelPick

class SlackAPIClientListAvailableChannelsByNameComparator : Comparator<SlackChannelPick> {
    override fun compare(a: SlackChannelPick, b: SlackChannelPick): Int {
        val x = a.name.lowercase()
        val y = b.name.lowercase()
        return compareValues(x, y)
    }
}
