/*
 * Wraps a given catalog comparator and falls back to the newest last interaction when it reports a
 * tie.
 */
package ai.pellevio.threadpool.people

import java.util.Comparator

/** Applies [previous] first, breaking ties by last interaction, descending. */
class PeopleFromTopicsCatalogThenByLastInteractionComparator(
    private val previous: Comparator<PeopleFromTopics.CatalogPerson>,
) : Comparator<PeopleFromTopics.CatalogPerson> {
    override fun compare(a: PeopleFromTopics.CatalogPerson, b: PeopleFromTopics.CatalogPerson): Int {
        val primary = previous.compare(a, b)
        // The arguments are swapped so later interactions sort first.
        return if (primary != 0) primary else compareValues(b.lastInteraction, a.lastInteraction)
    }
}
