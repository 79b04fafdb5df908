package ai.pellevio.threadpool.ui

/**
 * Supported integration platforms, each with its display title.
 */
enum class IntegrationPlatformTab(val title: String) {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    SLACK("Slack"),
    GITHUB("GitHub"),
    JIRA("Jira"),
    GOOGLE("Google"),
    IMAP("IMAP");
}
