/*
 * Breaks the previous comparator's ties by strike count, highest first, because b is compared to
 * a.
 */
package ai.pellevio.threadpool.google

class EmailSenderSkipStoreListedThenByStrikesComparator(
    private val previous: Comparator<EmailSenderSkipRecord>,
) : Comparator<EmailSenderSkipRecord> {
    override fun compare(a: EmailSenderSkipRecord, b: EmailSenderSkipRecord): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.strikes, a.strikes)
}
