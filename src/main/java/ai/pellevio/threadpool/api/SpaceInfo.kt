/*
 * Pairs a space's identifier with its display name.
 */
package ai.pellevio.threadpool.api

data class SpaceInfo(
    val id: String,
    val name: String,
)
