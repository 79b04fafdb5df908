package ai.pellevio.threadpool.people

/** A topic hit with its rank and the person it belongs to. */
data class DetailEntry(
    val hit: PeopleFromTopics.TopicHit,
    val rank: Int,
    val displayName: String,
    val personId: String,
) {
    /**
     * Prints "Entry(...)" instead of the class name, fields in declaration order.
     */
    override fun toString(): String =
        "Entry(hit=$hit, rank=$rank, displayName=$displayName, personId=$personId)"
}
