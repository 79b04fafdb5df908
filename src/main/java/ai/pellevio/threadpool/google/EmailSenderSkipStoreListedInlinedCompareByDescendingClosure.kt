package ai.pellevio.threadpool.google

class EmailSenderSkipStoreListedInlinedCompareByDescendingClosure : Comparator<EmailSenderSkipRecord> {
    override fun compare(a: EmailSenderSkipRecord, b: EmailSenderSkipRecord): Int =
        compareValues(b.isActiveSkip, a.isActiveSkip)
}
