/*
 * Orders records with an active skip first; b is compared to a because false sorts before true.
 */
package ai.pellevio.threadpool.google

class EmailSenderSkipStoreListedByActiveSkipComparator : Comparator<EmailSenderSkipRecord> {
    override fun compare(a: EmailSenderSkipRecord, b: EmailSenderSkipRecord): Int =
        compareValues(b.isActiveSkip, a.isActiveSkip)
}
