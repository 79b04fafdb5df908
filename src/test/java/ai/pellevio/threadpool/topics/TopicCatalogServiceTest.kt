/*
 * Checks TopicCatalogService's filtering, search, paging and detail over three topics committed in
 * one StandInSpace, each with its own attention and a last activity one day apart.
 */
package ai.pellevio.threadpool.topics

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicCatalogServiceTest {
    private val space = StandInSpace("catalog@example.com")
    /**
     * Property initializers run before the init block, so Release (3 Jan) is committed first, then
     * Billing (4 Jan) and Offsite (5 Jan).
     */
    private val release = space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "blocking"), "needs_me", "2026-01-03T09:00:00Z")

    init {
        space.commit("Billing outage", "Billing retries fail after the upgrade", listOf("Bo" to "participant"), "needs_me", "2026-01-04T09:00:00Z")
        space.commit("Team offsite", "Book the venue for the offsite", listOf("Cy" to "participant"), "participated", "2026-01-05T09:00:00Z")
    }

    /**
     * Defaults are no query, 20 rows and offset 0.
     */
    private fun page(filter: String, q: String = "", limit: Int = 20, offset: Int = 0) = runBlocking {
        TopicCatalogService.loadCatalog(space.context, space.auth, space.session, space.spaceId, filter, q, limit, offset)
    }

    @Test
    fun catalogFiltersSearchesAndPagesDecryptedTopics() {
        // needs_me keeps two topics, newest activity first: Billing outage (4 Jan) before Release
        // checklist (3 Jan).
        assertEquals(listOf("Billing outage", "Release checklist"), page("needs_me").topics.map { it.title })
        // The lowercase query "billing" must match the title "Billing outage".
        assertEquals(listOf("Billing outage"), page("all", q = "billing").topics.map { it.title })
        val first = page("all", limit = 2)
        // Of 3 topics, limit 2 at offset 0 gives two rows with hasMore true, and offset 2 gives
        // the last row with hasMore false.
        val rest = page("all", limit = 2, offset = 2)
        assertEquals(3, first.total)
        assertTrue(first.hasMore && !rest.hasMore)
        // The two pages together list all topics by last activity, newest first.
        assertEquals(listOf("Team offsite", "Billing outage", "Release checklist"), (first.topics + rest.topics).map { it.title })
    }

    @Test
    fun detailShowsTheDecryptedTopicWithItsThreadsPeopleAndStatements() {
        val detail = runBlocking { TopicCatalogService.loadDetail(space.context, space.auth, space.session, space.spaceId, release) }
        assertEquals("Release checklist", detail.title)
        assertEquals("Freeze the release branch on Monday", detail.summary)
        assertEquals(listOf("Release checklist"), detail.threads.map { it.title })
        assertEquals(listOf("Ana"), detail.people.map { it.name })
        // The only statement is the first person's quote.
        assertEquals(listOf("Ana: Freeze the release branch on Monday"), detail.statements.map { "${it.who}: ${it.what}" })
    }
}
