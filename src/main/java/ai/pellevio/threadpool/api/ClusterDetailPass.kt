/*
 * Records one detail pass as its title, the prompt sent and the raw response.
 */
package ai.pellevio.threadpool.api

data class ClusterDetailPass(
    val title: String,
    val prompt: String,
    val rawResponse: String,
)
