/*
 * Compares catalog people so that later last interactions sort first.
 */
package ai.pellevio.threadpool.people

import java.util.Comparator

/** Orders catalog people by last interaction, descending. */
class PeopleFromTopicsCatalogByLastInteractionComparator : Comparator<PeopleFromTopics.CatalogPerson> {
    /**
     * Swapping b and a in compareValues reverses the ascending order.
     */
    override fun compare(a: PeopleFromTopics.CatalogPerson, b: PeopleFromTopics.CatalogPerson): Int =
        compareValues(b.lastInteraction, a.lastInteraction)
}
