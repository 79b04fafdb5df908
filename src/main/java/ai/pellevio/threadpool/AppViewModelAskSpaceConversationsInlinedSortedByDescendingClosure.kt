package ai.pellevio.threadpool

import ai.pellevio.threadpool.ask.AskConversation

// Orders conversations by most recently updated first.
class AppViewModelAskSpaceConversationsInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as AskConversation).updatedAt, (a as AskConversation).updatedAt)
}
