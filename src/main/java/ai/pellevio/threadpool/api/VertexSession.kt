package ai.pellevio.threadpool.api

/** Vertex AI session credentials. */
data class VertexSession(
    val accessToken: String,
    val expiresIn: Int,
    val project: String,
    val location: String,
    val model: String,
)
