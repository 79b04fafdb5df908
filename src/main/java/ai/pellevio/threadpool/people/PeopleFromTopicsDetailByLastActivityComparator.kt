package ai.pellevio.threadpool.people

import java.util.Comparator

/** Orders topic hits by last activity, descending. */
class PeopleFromTopicsDetailByLastActivityComparator : Comparator<PeopleFromTopics.TopicHit> {
    /**
     * The arguments are swapped (b, a) so the order is newest first.
     */
    override fun compare(a: PeopleFromTopics.TopicHit, b: PeopleFromTopics.TopicHit): Int =
        compareValues(b.lastActivity, a.lastActivity)
}
