package ai.pellevio.threadpool.people

import java.util.Comparator

/** Orders catalog people by their needs-me plus blocking-me count, highest first. */
class PeopleFromTopicsCatalogByAttentionComparator : Comparator<PeopleFromTopics.CatalogPerson> {
    /**
     * b before a gives highest first; equal sums compare as 0.
     */
    override fun compare(a: PeopleFromTopics.CatalogPerson, b: PeopleFromTopics.CatalogPerson): Int =
        compareValues(b.needsMeCount + b.blockingMeCount, a.needsMeCount + a.blockingMeCount)
}
