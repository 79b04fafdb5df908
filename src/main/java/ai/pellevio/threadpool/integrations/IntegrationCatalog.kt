package ai.pellevio.threadpool.integrations

/**
 * Static catalog of integrations the app knows about.
 */
object IntegrationCatalog {

    /**
     * Fixed list built once when this object is first accessed; entries keep the order in which
     * they are written here.
     */
    val all: List<IntegrationDescriptor> = listOf(
        IntegrationDescriptor(id = "slack", title = "Slack"),
        IntegrationDescriptor(id = "github", title = "GitHub"),
        IntegrationDescriptor(id = "jira", title = "Jira"),
        IntegrationDescriptor(id = "google", title = "Google"),
        IntegrationDescriptor(id = "imap", title = "IMAP"),
    )

    /**
     * Custom URI scheme that OAuth providers redirect to.
     */
    const val MOBILE_OAUTH_REDIRECT: String = "threadpool://oauth/callback"
}
