/*
 * Breaks the previous comparator's ties by email, in ascending case-sensitive string order.
 */
package ai.pellevio.threadpool.google

class EmailSenderSkipStoreListedThenByEmailComparator(
    private val previous: Comparator<EmailSenderSkipRecord>,
) : Comparator<EmailSenderSkipRecord> {
    override fun compare(a: EmailSenderSkipRecord, b: EmailSenderSkipRecord): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.email, b.email)
}
