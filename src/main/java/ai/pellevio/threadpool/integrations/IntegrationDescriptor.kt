package ai.pellevio.threadpool.integrations

/** One integration the app knows about: its platform id and the title shown on its card. */
data class IntegrationDescriptor(
    val id: String,
    val title: String,
)
