package ai.pellevio.threadpool.api

class VertexClient {
    fun clusterIssue(
        placeId: String,
        title: String,
        url: String,
        selfAccountId: String,
        selfName: String,
        messages: List<SlackDraftMessage>,
        activeTopics: List<ChannelActiveTopic>,
        session: VertexSession,
    ): ClusterChannelResult {
        val jiraKey = placeId.substringAfter(':')
        val renderedMessages = messages.mapIndexed { idx, message ->
            val who = message.name ?: message.user ?: "unknown"
            val kind = message.kind ?: "comment"
            "$idx [$kind] $who: ${message.text}"
        }.joinToString("\n")
        val knownIds = activeTopics.map { it.id }.toSet()
        val self = whoAmI(selfName.ifEmpty { selfAccountId }, selfAccountId)

        // Wording rules spliced verbatim into the title and detail prompts.
        val titleRules = "\n        Title rules:\n" +
            "        - 3–8 words naming the work itself (the problem, change, or decision)\n" +
            "        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)\n" +
            "        - Do not write status (\"design doc updated\", \"PR opened\", \"reviewed and approved\", \"progress\")\n" +
            "        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title\n    "
        val summaryRules = "\n        Summary: a neutral fact summary of the WORK so two sources of the same change embed near each other.\n" +
            "        Write 2–6 sentences: what the work is, the decision or change, and concrete artifacts (ticket, PR, doc) when they appear.\n" +
            "        Pull substance from the issue description / PR body / conversation — not from the latest status ping.\n" +
            "        Do not restate the title. Do not start with \"X has opened a pull request titled …\". Do not list commit subjects as the summary.\n" +
            "        Bot/CI lines (Vercel preview, Bugbot skipped) are noise: mention them only if they are the actual subject.\n" +
            "        Empty or one-line status (\"created a ticket\", \"approved the policy\") is not enough — say what the ticket or policy is about.\n    "
        val statementRules = "\n        Statements: the proof log (who / when / what / kind). Only major commitments, decisions, opinions, and asks — not every message, not a commit changelog, not bot/CI.\n" +
            "        Quote their words, short. Keep the transcript timestamp in \"when\".\n" +
            "        kind: commitment (I will / I'll take this), decision (we agreed / going with), opinion (I think / we should not), ask (can you / please), action (starred / forwarded as a receipt).\n" +
            "        If they later walk it back, keep both rows with times. Skip \"PR is up\" / \"lgtm\" unless that is the decision.\n    "

        val existingList = if (activeTopics.isEmpty()) "" else
            "\n\n            Topics we already store for this issue (use existing_id only from this list — never invent an id):\n            " +
                activeTopics.joinToString("\n") { t ->
                    "existing_id=${t.id} title=${t.title} keys=${t.entityKeys.joinToString(",")}"
                } +
                "\n            "
        val idField = if (activeTopics.isEmpty()) "" else ",\"existing_id\":\"\""
        val titlesPrompt = """
            $self

            Place: Jira issue $jiraKey — $title.
            You have the issue summary/description and comments. There are no attachments.
            One issue is usually one topic. The Jira key $jiraKey is the attach.
            $existingList
            Lines (index, kind, text):
            $renderedMessages

            Group the lines into work topics. Return titles and the line indexes that belong together. Do not write summaries yet.

            $titleRules
            - Prefix with $jiraKey when this slice is that issue. The rest of the title names the work, not "updated" or "commented".

            If there is any conversation, n is at least 1.

            Keep JSON compact and complete. Put n first. Use the line index `i`.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

            JSON only:
            {"n":1,"topics":[{"title":"","i":[0]$idField}]}
        """.trimIndent()
        var payload = generateJSON(titlesPrompt, session, 8_192, 90_000)
        var titles = titleGroups(payload.obj, messages, knownIds)
        var declaredTopics = declaredTopicCount(payload.obj, payload.raw)
        var attempt = 0
        while (attempt < 2 && titlesIncomplete(payload.finishReason, titles.size, declaredTopics)) {
            attempt++
            val retry = titlesPrompt +
                "\n\n            Previous answer declared n=$declaredTopics but listed ${titles.size} topics (finish=${payload.finishReason}). Output the FULL list. n first, then every topic.\n            "
            val next = generateJSON(retry, session, 16_384, 120_000)
            val nextTitles = titleGroups(next.obj, messages, knownIds)
            val nextN = declaredTopicCount(next.obj, next.raw)
            if (nextTitles.size >= titles.size) {
                payload = next
                titles = nextTitles
                declaredTopics = nextN
            }
        }
        if (titles.isEmpty()) {
            titles = listOf(TitleGroup("$jiraKey $title", messages.mapNotNull { it.ts }, null))
        }

        val preparedThreads = mutableListOf<PreparedThread>()
        val preparedTopics = mutableListOf<PreparedTopic>()
        val detailPasses = mutableListOf<ClusterDetailPass>()
        val issueKeys = (jiraKeys(messages.map { it.text } + listOf(title, placeId, jiraKey)) + listOf(jiraKey)).distinct()

        titles.forEach { entry ->
            val tsSet = entry.ts.toSet()
            val used = messages.filter { tsSet.contains(it.ts.orEmpty()) }.ifEmpty { messages }
            val detailLines = used.joinToString("\n") { message ->
                val who = message.name ?: message.user ?: "unknown"
                "[${message.kind ?: "comment"}] $who: ${message.text}"
            }
            val existingLine = entry.existingId?.let { "This continues existing topic $it. Update it; do not invent another id." }
                ?: "This is a new topic. Do not invent a topic id."
            val detailPrompt = """
                $self

                Place: Jira issue $jiraKey — $title
                Topic title (already decided): ${entry.title}
                $existingLine

                Lines in THIS topic:
                $detailLines

                Fill in details for this one topic. entity_keys must include $jiraKey.
                $titleRules
                $summaryRules
                $statementRules

                People map: assignee, reporter, comment authors. Automation stays a name. Never list Me as a person.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask"}]}
            """.trimIndent()
            val detail = generateJSON(detailPrompt, session, 8_192, 90_000)
            detailPasses += ClusterDetailPass(entry.title, detailPrompt, detail.raw)
            var topic = parseTopicRow(detail.obj) ?: TopicSlice(
                title = entry.title,
                summary = used.joinToString("\n") { m -> "${m.name ?: m.user ?: "unknown"}: ${m.text}" },
                attention = "participated",
                entityKeys = listOf(jiraKey),
                people = emptyList(),
                blockedBy = emptyList(),
                blocking = emptyList(),
                statements = emptyList(),
            )
            if (topic.title.isEmpty()) topic = topic.copy(title = entry.title)
            topic = topic.copy(
                entityKeys = (topic.entityKeys + issueKeys + jiraKeys(listOf(topic.title, topic.summary))).distinct(),
                people = mergePeople(topic.people, used, selfName, selfAccountId),
            )

            val urls = entry.ts.firstOrNull() ?: messages.firstOrNull()?.ts.orEmpty()
            val id = if (entry.existingId == null) "jira:$placeId:$urls" else "jira:$placeId:${entry.existingId}"
            val links = listOf(mapOf("ts" to urls, "url" to url, "item_id" to placeId))
            preparedThreads += PreparedThread(
                platform = "jira",
                id = id,
                placeId = placeId,
                url = url,
                place = "issue",
                title = topic.title,
                summary = topic.summary,
                attention = topic.attention,
                people = topic.people.map { person ->
                    val ref = used.firstOrNull { (it.name ?: "") == person["display_name"] ?: person["name"] ?: "" }
                    buildMap {
                        putAll(person)
                        ref?.user?.let { put("jira_account_id", it) }
                    }
                },
                statements = topic.statements,
                entityKeys = topic.entityKeys,
                activityAt = SlackTime.iso(entry.ts.lastOrNull() ?: urls, true),
                placeKind = "issue",
                placeLabel = "$jiraKey $title",
                blockedBy = topic.blockedBy,
                blocking = topic.blocking,
                embedding = emptyList(),
                threadLinks = links,
            )
            preparedTopics += PreparedTopic(
                title = topic.title,
                summary = topic.summary,
                attention = topic.attention,
                entityKeys = topic.entityKeys,
                people = topic.people,
                places = listOf(
                    mapOf(
                        "platform" to "jira",
                        "url" to url,
                        "place" to "issue",
                        "place_label" to "$jiraKey $title",
                        "channel_id" to placeId,
                        "channel_name" to title,
                    )
                ),
                itemIds = listOf(id),
                blockedBy = topic.blockedBy,
                blocking = topic.blocking,
                confidence = emptyList(),
            )
        }

        return ClusterChannelResult(
            preparedThreads = preparedThreads,
            preparedTopics = preparedTopics,
            rawPrompt = titlesPrompt,
            rawResponse = (
                listOf(
                    "n=$declaredTopics listed=${titles.size} finish=${payload.finishReason}\n${payload.raw}",
                ) + detailPasses.map { it.rawResponse }
                ).joinToString("\n\n---\n\n"),
            model = payload.model,
            detailPasses = detailPasses,
        )
    }
}
