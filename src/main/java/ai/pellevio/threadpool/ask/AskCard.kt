package ai.pellevio.threadpool.ask

/**
 * One retrieved topic, the unit rendered as an Ask result card.
 *
 * @property id        Stable topic id (citation anchor).
 * @property title     Topic title from the store.
 * @property summary   The spine summary from the store.
 * @property cosine    Query–topic cosine similarity.
 * @property people    Distinct people quoted in this topic's sources.
 * @property entityKeys Resolved `entity_id`s this topic links to.
 * @property statements Grounded claims and the `source_id` backing them.
 */
data class AskCard(
    val id: String,
    val title: String,
    val summary: String,
    val cosine: Double,
    val entityKeys: List<String> = emptyList(),
    val people: List<String> = emptyList(),
    val statements: List<AskStatement> = emptyList(),
)
