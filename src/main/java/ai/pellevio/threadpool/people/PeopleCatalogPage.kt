package ai.pellevio.threadpool.people

/** One page of catalog people; [hasMore] tells whether another page follows. */
data class PeopleCatalogPage(
    val people: List<PersonCatalogItem>,
    val total: Int,
    val hasMore: Boolean,
)
