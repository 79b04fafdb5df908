/*
 * Checks PeopleService's catalog and person detail over two topics committed into a StandInSpace.
 * Ana is listed as blocking on the release checklist, where Bo participates, and Bo is listed as
 * blocked_by on the vendor contract.
 */
package ai.pellevio.threadpool.people

import ai.pellevio.threadpool.topics.StandInSpace
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleServiceTest {
    private val space = StandInSpace("people@example.com")

    /**
     * JUnit builds a new instance for each test, so every test gets its own space with these two
     * commits.
     */
    init {
        space.commit("Release checklist", "Freeze the release branch on Monday", listOf("Ana" to "blocking", "Bo" to "participant"))
        space.commit("Vendor contract", "Legal still has to sign the vendor contract", listOf("Bo" to "blocked_by"))
    }

    @Test
    fun catalogListsThePeopleOfTheTopicsWithWhatTheyNeed() {
        val all = runBlocking { PeopleService.loadCatalog(space.auth, space.session, space.spaceId, space.sdk) }
        // Sorted by name because catalog order is not asserted. Bo counts 2 since he appears in
        // both topics.
        assertEquals(listOf("Ana" to 1, "Bo" to 2), all.people.map { it.displayName to it.topicCount }.sortedBy { it.first })
        val blocking = runBlocking { PeopleService.loadCatalog(space.auth, space.session, space.spaceId, space.sdk, filter = "blocking") }
        // With the "blocking" filter, only Bo, blocked_by on the vendor contract, is expected;
        // Ana, whose relation is "blocking", is not.
        assertEquals(listOf("Bo"), blocking.people.map { it.displayName })
    }

    @Test
    fun detailGroupsAPersonsTopicsByRelation() {
        // The lookup key is lowercase "bo", while the detail must report the display name "Bo".
        val bo = runBlocking { PeopleService.loadDetail(space.auth, space.session, space.spaceId, space.sdk, "bo") }
        assertEquals("Bo", bo.displayName)
        // Bo's blocked_by topic lands in blockingMe, and his participant topic lands in
        // participated.
        assertEquals(listOf("Vendor contract"), bo.blockingMe.map { it.title })
        assertEquals(listOf("Release checklist"), bo.participated.map { it.title })
    }
}
