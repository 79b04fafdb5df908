/*
 * Pairs a nullable email with a non-null list of SpaceInfo entries.
 */
package ai.pellevio.threadpool.api

/**
 * The email may be null, but the spaces list never is.
 */
data class MeResponse(
    val email: String?,
    val spaces: List<SpaceInfo>
)
