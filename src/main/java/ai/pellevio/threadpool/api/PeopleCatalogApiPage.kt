package ai.pellevio.threadpool.api

/** One page of the people catalog. */
data class PeopleCatalogApiPage(
    val people: List<PersonCatalogRow>,
    val total: Int,
    val hasMore: Boolean
)
