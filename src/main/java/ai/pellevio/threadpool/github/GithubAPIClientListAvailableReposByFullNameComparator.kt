/*
 * Orders repository references by full name, ignoring letter case, so capitalization never changes
 * order.
 */
package ai.pellevio.threadpool.github

class GithubAPIClientListAvailableReposByFullNameComparator : Comparator<GithubAPIClient.RepoRef> {
    override fun compare(a: GithubAPIClient.RepoRef, b: GithubAPIClient.RepoRef): Int =
        compareValues(a.fullName.lowercase(), b.fullName.lowercase())
}
