/*
 * Orders draft messages by their ts text; a missing ts counts as empty and sorts first.
 */
package ai.pellevio.threadpool.github

import ai.pellevio.threadpool.api.SlackDraftMessage

class GithubAPIClientPullPullRequestByTsComparator : Comparator<SlackDraftMessage> {
    override fun compare(a: SlackDraftMessage, b: SlackDraftMessage): Int =
        compareValues(a.ts ?: "", b.ts ?: "")
}
