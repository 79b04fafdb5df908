/*
 * Turns the agent's round number, remaining ingest count and transcript into its next action. Each
 * call builds a fresh prompt from the fixed topic and connected text plus env.imapAvailable as it
 * reads at that moment. It then sends the prompt to Vertex and parses the reply, keeping nothing
 * between calls.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.VertexClient
import ai.pellevio.threadpool.api.VertexSession

/** One agent turn: build the prompt, call Vertex, parse the [TopicHistoryAgent.AgentAction]. */
internal class TopicHistoryServiceRunNextActionClosure(
    private val topic: TopicHistoryService.TopicCard,
    private val connected: String,
    private val env: TopicHistoryService.Environment,
    private val vertex: VertexSession,
) : suspend (Int, Int, String) -> TopicHistoryAgent.AgentAction {
    override suspend fun invoke(
        round: Int,
        ingestsLeft: Int,
        transcript: String,
    ): TopicHistoryAgent.AgentAction {
        val prompt = TopicHistoryAgent.buildAgentPrompt(
            topic, connected, env.imapAvailable, transcript, round, ingestsLeft,
        )
        return TopicHistoryAgent.parseAction(
            VertexClient.generateAgentAction(prompt, vertex),
        )
    }
}
