package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.github.GithubAPIClient
import ai.pellevio.threadpool.google.GoogleSyncSources
import ai.pellevio.threadpool.integrations.SlackChannelPick
import ai.pellevio.threadpool.jira.JiraAPIClient

class ThreadPoolAPI {

    data class RemoteIntegrationRow(
        val id: String,
        val teamName: String?,
        val jiraSite: String? = null,
        val jiraProjects: List<JiraAPIClient.JiraProjectRef> = emptyList(),
        val githubRepos: List<GithubAPIClient.RepoRef> = emptyList(),
        val slackChannels: List<SlackChannelPick> = emptyList(),
        /**
         * GitHub App install URL for this space.
         */
        val githubInstallUrl: String? = null,
        /**
         * Google sync sources for this space.
         */
        val googleSync: GoogleSyncSources = GoogleSyncSources.DEFAULT
    )

    data class SpaceActionResult(
        val spaces: List<SpaceInfo>,
        val activeSpaceId: String?,
        val createdId: String?
    )
}
