package ai.pellevio.threadpool.api

class VertexClient {

  /** Cluster one PR's discussion into the same prepared thread shape as Slack channels. */
  fun clusterPullRequest(
    placeId: String,
    title: String,
    url: String,
    selfLogin: String,
    selfName: String,
    messages: List<SlackDraftMessage>,
    activeTopics: List<ChannelActiveTopic>,
    session: VertexSession,
  ): ClusterChannelResult {
    val lines = messages.mapIndexed { i, m ->
      val who = m.name ?: m.user ?: "unknown"
      val kind = m.kind ?: "comment"
      "$i [$kind] $who: ${m.text}"
    }.joinToString("\n")
    val knownIds = activeTopics.map { it.id }.toSet()
    val me = whoAmI(selfName.ifEmpty { selfLogin }, selfLogin)
    val activeBlock = if (activeTopics.isEmpty()) "" else """

            Topics we already store for this PR (use existing_id only from this list — never invent an id):
            ${activeTopics.joinToString("\n") { "existing_id=${it.id} title=${it.title} keys=${it.entityKeys.joinToString(",")}" }}
            """

    // Pass A — titles only. One PR may contain LOOPLAT-12 and LOOPLAT-34; different ids are different topics
    // unless the text clearly shows one change. Summaries are the model's call after titles are fixed.
    // n first so a truncated response still tells us topic count vs titles listed.
    val schema = if (activeTopics.isEmpty())
      """{"n":2,"topics":[{"title":"","i":[0]}]}"""
    else
      """{"n":2,"topics":[{"title":"","i":[0],"existing_id":""}]}"""
    val titlePrompt = """
            $me

            Place: GitHub PR $placeId — $title.
            You have the PR description, review/issue comments, and commit subjects. There is no diff and no code.
            One PR often mentions several Jira keys (PROJ-12 and PROJ-34). Those are different topics unless the discussion is clearly one change. Commit messages are evidence.
            $activeBlock
            Lines (index, kind, text):
            $lines

            Group the lines into work topics. Return titles and the line indexes that belong together. Do not write summaries yet.

            
        Title rules:
        - 3–8 words naming the work itself (the problem, change, or decision)
        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)
        - Do not write status ("design doc updated", "PR opened", "reviewed and approved", "progress")
        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title
    
            - Prefer a Jira key as prefix when this slice is that ticket. Commit messages are evidence, not titles.

            A line can belong to more than one topic. If there is any conversation, n is at least 1.

            Keep JSON compact and complete. Put n first. Use the line index `i`.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

            JSON only:
            $schema
        """.trimIndent()

    var titled = generateJSON(titlePrompt, session, maxTokens = 8192, timeoutMs = 90_000)
    var pendingGroups = titleGroups(titled.obj, messages, knownIds)
    var declared = declaredTopicCount(titled.obj, titled.raw)
    var pass = 0
    while (pass < 2 && titlesIncomplete(titled.finishReason, pendingGroups.size, declared)) {
      pass++
      val retry = titlePrompt + """

            Previous answer declared n=$declared but listed ${pendingGroups.size} topics (finish=${titled.finishReason}). Output the FULL list. n first, then every topic.
            """
      val retried = generateJSON(retry, session, maxTokens = 16384, timeoutMs = 120_000)
      val retryGroups = titleGroups(retried.obj, messages, knownIds)
      val retryN = declaredTopicCount(retried.obj, retried.raw)
      if (retryGroups.size >= pendingGroups.size) {
        titled = retried
        pendingGroups = retryGroups
        declared = retryN
      }
    }
    if (pendingGroups.isEmpty()) {
      pendingGroups = listOf(
        TitleGroup(
          title = title,
          ts = messages.mapNotNull { it.ts },
          existingId = null,
        )
      )
    }
    val groups = pendingGroups
    val threads = mutableListOf<PreparedThread>()
    val topics = mutableListOf<PreparedTopic>()
    val detailPasses = mutableListOf<ClusterDetailPass>()
    val pageKeys = jiraKeys(messages.map { it.text } + listOf(title, placeId))

    // Pass B — one call per known title. The model only fills details for this topic, so Jira keys do not drive splits.
    for (group in groups) {
      val keys = group.ts.toSet()
      val slice = messages.filter { (it.ts ?: "") in keys }.ifEmpty { messages }
      val sliceLines = slice.joinToString("\n") { m ->
        val who = m.name ?: m.user ?: "unknown"
        "[${m.kind ?: "comment"}] $who: ${m.text}"
      }
      val topicNote = "Topic title (already decided): ${group.title}"
      val existingNote = if (group.existingId == null) {
        "This is a new topic. Do not invent a topic id."
      } else {
        "This continues existing topic ${group.existingId}. Update it; do not invent another id."
      }
      val detail = """
                $me

                Place: GitHub PR $placeId — $title
                $topicNote
                $existingNote

                Lines in THIS topic:
                $sliceLines

                Fill in details for this one topic. entity_keys must include every Jira/Linear key that belongs to THIS topic.
                
        Title rules:
        - 3–8 words naming the work itself (the problem, change, or decision)
        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)
        - Do not write status ("design doc updated", "PR opened", "reviewed and approved", "progress")
        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title
    
                
        Summary: a neutral fact summary of the WORK so two sources of the same change embed near each other.
        Write 2–6 sentences: what the work is, the decision or change, and concrete artifacts (ticket, PR, doc) when they appear.
        Pull substance from the issue description / PR body / conversation — not from the latest status ping.
        Do not restate the title. Do not start with "X has opened a pull request titled …". Do not list commit subjects as the summary.
        Bot/CI lines (Vercel preview, Bugbot skipped) are noise: mention them only if they are the actual subject.
        Empty or one-line status ("created a ticket", "approved the policy") is not enough — say what the ticket or policy is about.
    
                
        Statements: the proof log (who / when / what / kind). Only major commitments, decisions, opinions, and asks — not every message, not a commit changelog, not bot/CI.
        Quote their words, short. Keep the transcript timestamp in "when".
        kind: commitment (I will / I'll take this), decision (we agreed / going with), opinion (I think / we should not), ask (can you / please), action (starred / forwarded as a receipt).
        If they later walk it back, keep both rows with times. Skip "PR is up" / "lgtm" unless that is the decision.
    

                People map: everyone involved — PR author, reviewers, commenters. Never list Me as a person.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask"}]}
            """.trimIndent()
      val gemini = generateJSON(detail, session, maxTokens = 8192, timeoutMs = 90_000)
      detailPasses += ClusterDetailPass(title = group.title, prompt = detail, rawResponse = gemini.raw)
      val row = parseTopicRow(gemini.obj) ?: TopicSlice(
        title = group.title,
        summary = slice.joinToString("\n") { "${it.name ?: it.user ?: "unknown"}: ${it.text}" },
        attention = "participated",
        entityKeys = emptyList(),
        people = emptyList(),
        blockedBy = emptyList(),
        blocking = emptyList(),
        statements = emptyList(),
      )
      val filled = if (row.title.isNotEmpty()) row else row.copy(title = group.title)
      val item = filled.copy(
        entityKeys = (filled.entityKeys + pageKeys + jiraKeys(listOf(filled.title, filled.summary))).distinct(),
        people = mergePeople(filled.people, slice, selfName, selfLogin),
      )
      val anchorTs = group.ts.firstOrNull() ?: messages.firstOrNull()?.ts ?: ""
      val itemId = if (group.existingId == null) "github:$placeId:$anchorTs" else "github:$placeId:${group.existingId}"
      val replyLinks = listOf(mapOf("ts" to anchorTs, "url" to url, "item_id" to placeId))

      threads += PreparedThread(
        platform = "github",
        itemId = itemId,
        channelId = placeId,
        channelName = url,
        place = "pr",
        title = item.title,
        summary = item.summary,
        attention = item.attention,
        people = item.people,
        statements = item.statements,
        entityKeys = item.entityKeys,
        lastAt = SlackTime.iso(group.ts.lastOrNull() ?: anchorTs, true),
        source = "pr",
        embedText = "$placeId $title",
        blockedBy = item.blockedBy,
        blocking = item.blocking,
        delegatedTo = emptyList(),
        replyLinks = replyLinks,
      )
      topics += PreparedTopic(
        title = item.title,
        summary = item.summary,
        attention = item.attention,
        entityKeys = item.entityKeys,
        people = item.people,
        threads = listOf(
          mapOf(
            "platform" to "github",
            "url" to url,
            "place" to "pr",
            "place_label" to "$placeId $title",
            "channel_id" to placeId,
            "channel_name" to title,
          )
        ),
        threadItemIds = listOf(itemId),
        blockedBy = item.blockedBy,
        blocking = item.blocking,
        uncertainty = emptyList(),
      )
    }

    val rawAll = buildString {
      append("n=").append(declared).append(" listed=").append(groups.size)
      append(" finish=").append(titled.finishReason).append("\n").append(titled.raw)
    }
    return ClusterChannelResult(
      threads = threads,
      topics = topics,
      prompt = titlePrompt,
      rawResponse = (listOf(rawAll) + detailPasses.map { it.rawResponse })
        .joinToString("\n\n---\n\n"),
      modelUsed = titled.model,
      detailPasses = detailPasses,
    )
  }

}
