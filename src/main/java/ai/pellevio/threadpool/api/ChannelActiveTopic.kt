/*
 * Describes one topic by id, title, summary and attention, plus entity keys and people as
 * string-to-string maps.
 */
package ai.pellevio.threadpool.api

data class ChannelActiveTopic(
    val id: String,
    val title: String,
    val summary: String,
    val attention: String,
    val entityKeys: List<String>,
    val people: List<Map<String, String>>,
)
