/*
 * Builds the people catalog and person detail from topic feeds that are decrypted on the device.
 * loadCatalog and loadDetail both gather topic pages through loadTopicInputs, which turns each row
 * into a TopicInput using the sdk key. They pass that list to PeopleFromTopics for aggregation,
 * and private mappers convert the results while replacing blank names with "Unknown" and blank
 * titles with "Untitled". The public parse functions map server-shaped rows instead, and
 * parsePersonDetail decrypts each topic row on its own.
 */
package ai.pellevio.threadpool.people

import ai.pellevio.threadpool.api.PersonCatalogRow
import ai.pellevio.threadpool.api.PersonDetailResponse
import ai.pellevio.threadpool.api.PersonTopicRow
import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.AuthException
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.TopicE2EE

/**
 * Teams/People data — derives participants from decrypted topic feeds,
 * aggregated client-side.
 */
object PeopleService {

  /**
   * Only the first page of 50 people (offset 0) is returned, with hasMore signalling more. Filter
   * and query are applied during aggregation, not sent to the server.
   */
  suspend fun loadCatalog(
    auth: SupabaseAuthClient,
    session: AuthSession,
    spaceId: String,
    sdk: ByteArray?,
    filter: String = "all",
    query: String = ""
  ): PeopleCatalogPage {
    val topics = loadTopicInputs(auth, session, spaceId, sdk)
    val page = PeopleFromTopics.catalog(topics, filter, query, 50, 0)
    return PeopleCatalogPage(
      people = page.people.map { it.toPersonCatalogItem() },
      total = page.total,
      hasMore = page.hasMore,
    )
  }

  suspend fun loadDetail(
    auth: SupabaseAuthClient,
    session: AuthSession,
    spaceId: String,
    sdk: ByteArray?,
    idOrName: String,
  ): PersonDetail {
    val topics = loadTopicInputs(auth, session, spaceId, sdk)
    // An unknown person is reported as an AuthException, the same type that auth failures use.
    val raw = PeopleFromTopics.detail(topics, idOrName)
      ?: throw AuthException("person not found")
    return raw.toDetail()
  }

  fun parseCatalogPerson(person: PeopleFromTopics.CatalogPerson): PersonCatalogItem = person.toPersonCatalogItem()

  /**
   * The id falls back to the display name when personId is null or empty, so two nameless people
   * both get the id "Unknown".
   */
  fun parseCatalogPerson(row: PersonCatalogRow): PersonCatalogItem = PersonCatalogItem(
    id = row.personId?.takeIf { it.isNotEmpty() } ?: row.displayName.ifBlank { "Unknown" },
    displayName = row.displayName.ifBlank { "Unknown" },
    needsMeCount = row.needsMeCount,
    blockingMeCount = row.blockingMeCount,
    topicCount = row.topicCount,
    lastInteraction = row.lastInteraction,
  )

  /**
   * Person detail topics are decrypted client-side with [sdk].
   */
  fun parsePersonDetail(
    raw: PersonDetailResponse,
    sdk: ByteArray? = null,
  ): PersonDetail {
    val p = raw.person
    val t = raw.topics
    return PersonDetail(
      id = p.id,
      displayName = p.displayName.ifBlank { "Unknown" },
      needsMe = t.needsMe.map { parseTopic(it, sdk) },
      blockingMe = t.blockingMe.map { parseTopic(it, sdk) },
      participated = t.participated.map { parseTopic(it, sdk) },
    )
  }

  private suspend fun loadTopicInputs(
    auth: SupabaseAuthClient,
    session: AuthSession,
    spaceId: String,
    sdk: ByteArray?,
  ): List<PeopleFromTopics.TopicInput> {
    if (sdk == null) {
      throw AuthException("E2EE SDK unavailable — unlock another device or use recovery")
    }
    // The space is set before the catalog calls because topicCatalog takes no space argument.
    auth.setSpaceId(spaceId)
    val inputs = mutableListOf<PeopleFromTopics.TopicInput>()
    var offset = 0
    while (true) {
      val page = ThreadPoolAPI.topicCatalog(
        auth, session,
        filter = "all", limit = 50, offset = offset, q = "",
      )
      // Rows that topicInput maps to null are dropped, so inputs can be shorter than the rows
      // fetched.
      inputs += page.topics.mapNotNull { row -> PeopleFromTopics.topicInput(row, sdk) }
      // The empty-page check ends the loop even if the server still reports hasMore. The offset
      // then advances by the rows actually received.
      if (!page.hasMore || page.topics.isEmpty()) break
      offset += page.topics.size
      // The cap is checked after appending a page, so the list can exceed 500. For example, 499
      // inputs plus another full page of 50 gives 549.
      if (inputs.size >= 500) break  // safety cap
    }
    return inputs
  }

  /**
   * A blank lastInteraction becomes null here, while the row-based parseCatalogPerson passes it
   * through unchanged.
   */
  private fun PeopleFromTopics.CatalogPerson.toPersonCatalogItem() = PersonCatalogItem(
    id = personId?.takeIf { it.isNotEmpty() } ?: displayName.ifBlank { "Unknown" },
    displayName = displayName.ifBlank { "Unknown" },
    needsMeCount = needsMeCount,
    blockingMeCount = blockingMeCount,
    topicCount = topicCount,
    lastInteraction = lastInteraction?.takeIf { it.isNotBlank() },
  )

  private fun PeopleFromTopics.Detail.toDetail() = PersonDetail(
    id = personId,
    displayName = displayName.ifBlank { "Unknown" },
    needsMe = needsMe.map { it.toTopicItem() },
    blockingMe = blockingMe.map { it.toTopicItem() },
    participated = participated.map { it.toTopicItem() },
  )

  private fun PeopleFromTopics.TopicHit.toTopicItem() = PersonTopicItem(
    id = id,
    title = title.ifBlank { "Untitled" },
    summary = summary?.takeIf { it.isNotBlank() },
    personRelation = personRelation,
  )

  /**
   * A null row summary is sent for decryption as "", but the fallback uses row.summary, so the
   * result can still be null.
   */
  private fun parseTopic(row: PersonTopicRow, sdk: ByteArray?): PersonTopicItem {
    // Decrypt title/summary client-side; an empty decrypted summary falls back
    // to the row's own summary.
    val (title, summary) = TopicE2EE.decryptFeedFields(
      title = row.title,
      summary = row.summary ?: "",
      encryptionVersion = row.encryptionVersion,
      encryptedPayloadBase64 = row.encryptedPayload,
      sdk = sdk,
    )
    return PersonTopicItem(
      id = row.id,
      title = title.ifBlank { "Untitled" },
      summary = summary.ifEmpty { row.summary },
      personRelation = row.personRelation,
    )
  }
}
