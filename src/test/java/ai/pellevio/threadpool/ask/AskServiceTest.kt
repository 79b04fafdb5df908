/*
 * Drives AskService.ask over a space holding two committed topics, billing and lunch, which the
 * init block indexes through TopicIndexSyncService before any question is asked. The tests check
 * an answer citing the matching topic, a none answer when no topic fits, that an unreachable
 * embedding URL surfaces as ConnectException, and that a merge request over two pinned topics
 * comes back as a single choose_keep action.
 */
package ai.pellevio.threadpool.ask

import ai.pellevio.threadpool.ai.AskJudgeTurn
import ai.pellevio.threadpool.index.TopicIndexSyncService
import ai.pellevio.threadpool.topics.StandInSpace
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskServiceTest {
    private val space = StandInSpace("asker@example.com")
    private val billing = space.commit("Billing service deploy", "The billing service deploys on Friday after the database migration", listOf("Dana" to "participant"))
    private val lunch = space.commit("Office lunch", "Pizza for the team lunch on Thursday", listOf("Eli" to "participant"))

    init {
        // JUnit builds a new instance for each test, so each test gets its own space with both
        // topics indexed here.
        runBlocking { TopicIndexSyncService(space.context).runCycle(space.auth, space.session, listOf(space.spaceId), force = true) }
    }

    private fun ask(question: String, history: List<AskJudgeTurn> = emptyList(), pinned: List<String> = emptyList()) =
        runBlocking { AskService.ask(space.context, space.auth, space.session, space.spaceId, question, history, pinned) }

    @Test
    fun answersWithCitationsFromCommittedTopics() {
        val answer = ask("When does the billing service deploy?")
        val citations = answer.toAskChatCitations()
        assertEquals(false, answer.getBoolean("none"))
        // Citations may repeat a topic, so distinct is taken first; only the billing topic may be
        // cited.
        assertEquals(listOf(billing), citations.map { it.topicId }.distinct())
        assertEquals("Billing service deploy", citations.first().title)
        assertTrue(citations.first().quote.contains("deploys on Friday"))
        assertEquals(listOf("Billing service deploy"), answer.toAskChatTopics().map { it.title })
    }

    @Test
    fun saysSoWhenNoTopicIsAboutTheQuestion() {
        val answer = ask("Who approved the parking permits?")
        // A none answer still carries a non-blank answer text but no citations.
        assertEquals(true, answer.getBoolean("none"))
        assertTrue(answer.toAskChatCitations().isEmpty())
        assertTrue(answer.getString("answer").isNotBlank())
    }

    @Test
    fun anUnreachableEmbeddingIsReportedAsSuch() {
        val vertex = System.getProperty("threadpool.vertex.url")
        // Port 1 on loopback is expected to refuse the connection; the previous URL is put back in
        // finally so later tests reach the embedding server again.
        System.setProperty("threadpool.vertex.url", "http://127.0.0.1:1")
        try {
            assertThrows(ConnectException::class.java) { ask("When does the billing service deploy?") }
        } finally {
            System.setProperty("threadpool.vertex.url", vertex)
        }
    }

    @Test
    fun followUpMergeOfThePinnedTopicsAsksWhichOneToKeep() {
        val history = listOf(AskJudgeTurn("user", "What is new on billing and lunch?"), AskJudgeTurn("assistant", "Two topics."))
        // Both topics are pinned and the history holds one user and one assistant turn; the merge
        // is expected to ask which topic to keep, with both ids as candidates.
        val actions = ask("Merge the billing deploy and the office lunch topics", history, listOf(billing, lunch)).toAskChatActions()
        assertEquals(listOf("choose_keep"), actions.map { it.type })
        assertEquals(setOf(billing, lunch), actions.first().candidateIds!!.toSet())
    }
}
