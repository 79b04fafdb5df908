/*
 * Gathers one channel clustering run: prepared threads and topics, prompt, raw response, model
 * name and per-topic detail passes.
 */
package ai.pellevio.threadpool.api

data class ClusterChannelResult(
    val threads: List<PreparedThread>,
    val topics: List<PreparedTopic>,
    val prompt: String,
    val rawResponse: String,
    val model: String,
    val detailPasses: List<ClusterDetailPass>,
)
