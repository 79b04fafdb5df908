package ai.pellevio.threadpool.people

/** A people-catalog row (`PeopleCatalogPage`'s list element). */
data class PersonCatalogItem(
  val id: String,
  val displayName: String,
  val needsMeCount: Int,
  val blockingMeCount: Int,
  val topicCount: Int,
  val lastInteraction: String?,
)
