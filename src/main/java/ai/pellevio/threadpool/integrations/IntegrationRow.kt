package ai.pellevio.threadpool.integrations

import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.jira.JiraAPIClient

/**
 * Render-snapshot for one Integrations card.
 *
 * [subtitle] is an optional pre-formatted summary line; integrations without
 * one leave it null.
 *
 * Slack-specific state (the channel picks) lives in a dedicated field rather
 * than overloading [subtitle] so it can be read directly without parsing a
 * free-text summary string.
 */
data class IntegrationRow(
    val id: String,
    val name: String,
    val connected: Boolean,
    val subtitle: String?,
    val jiraSite: String? = null,
    val jiraProjects: List<JiraAPIClient.JiraProjectRef> = emptyList(),
    val githubRepos: List<GithubAPIClient.RepoRef> = emptyList(),
    val slackChannels: List<SlackChannelPick> = emptyList(),
    val githubInstallUrl: String? = null,
    /**
     * Which Google sources sync; [GoogleSyncSources.DEFAULT] when not given.
     */
    val googleSync: GoogleSyncSources = GoogleSyncSources.DEFAULT,
)
