package ai.pellevio.threadpool.api

/** people 一覧の 1 ページ分。 */
data class PeopleCatalogApiPage(
    val people: List<PersonCatalogRow>,
    val total: Int,
    val hasMore: Boolean
)
