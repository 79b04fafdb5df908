package ai.pellevio.threadpool

import ai.pellevio.threadpool.ask.AskConversation

// Orders conversations by most recently updated first.
class AppViewModelAskSpaceConversationsByUpdatedAtComparator : Comparator<AskConversation> {
    /**
     * With the arguments swapped, the larger updatedAt sorts first and equal times compare as 0.
     */
    override fun compare(a: AskConversation, b: AskConversation): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
