package ai.pellevio.threadpool.api

/** Builds a Slack message permalink; falls back to slack.com when [teamUrl] is not a workspace host. */
fun slackArchiveLink(channel: String, ts: String, teamUrl: String): String {
    val p = ts.replace(".", "")
    val host = teamUrl.trim().trimEnd('/')
    return if (host.contains(".slack.com")) {
        "$host/archives/$channel/p$p"
    } else {
        "https://slack.com/archives/$channel/p$p"
    }
}
