package ai.pellevio.threadpool.api

object VertexClient {

    /** Groups one channel's messages into titled topics, then fills in the details of each topic. */
    fun clusterChannel(
        channel: String,
        channelName: String?,
        selfSlackId: String,
        selfName: String,
        teamUrl: String,
        messages: List<SlackDraftMessage>,
        activeTopics: List<ChannelActiveTopic>,
        session: VertexSession,
    ): ClusterChannelResult {
        val ordered = messages
        val transcript = ordered.mapIndexed { i, m ->
            val who = m.name ?: m.user ?: "unknown"
            val seedTag = if (m.seedNewTopic || isCreateTopicCommand(m.text)) " SEED_NEW_TOPIC" else ""
            "$i [${m.ts ?: ""}]$seedTag $who: ${m.text}"
        }.joinToString("\n")

        val knownIds = activeTopics.map { it.id }.toSet()
        val place = channelName ?: if (channel.startsWith("D")) "a Slack DM" else channel
        val me = whoAmI(selfName, selfSlackId)

        val existingBlock = if (activeTopics.isEmpty()) "" else """

            Topics we already store for this place (use existing_id only from this list — never invent an id):
            ${activeTopics.joinToString("\n") { t ->
                "existing_id=${t.id} title=${t.title} keys=${t.entityKeys.joinToString(",")}"
            }}
            """
        val topicSchema = if (activeTopics.isEmpty())
            """{"n":2,"topics":[{"title":"","i":[0]}]}"""
        else """{"n":2,"topics":[{"title":"","i":[0],"existing_id":""}]}"""
        val titlePrompt = """
            $me

            Place: $place. People often reply as new top-level messages instead of Slack Reply. Late messages can still be the same conversation.
            $existingBlock
            Messages (index, then chronological text):
            $transcript

            Group the messages into work topics. Return titles and the message indexes that belong together. Do not write summaries yet.

            
        Title rules:
        - 3–8 words naming the work itself (the problem, change, or decision)
        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)
        - Do not write status ("design doc updated", "PR opened", "reviewed and approved", "progress")
        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title
    
            - Complaints, jokes, and personal asks still get a subject, not the wording of the message

            Same discussion = one topic even without Reply. Different tickets, decisions, or launches = different topics. A message can belong to more than one topic. If there is any conversation, n is at least 1.
            Messages marked SEED_NEW_TOPIC are a @ThreadPool command to start a NEW topic for that Slack Reply thread. Those messages (and the rest of that Reply thread) must be their own topic — do not set existing_id.

            Keep JSON compact and complete. Put n first — n is the topic count. If the list is shorter than n we will retry. Use the message index `i`, not timestamps.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

            JSON only:
            $topicSchema
        """.trimIndent()

        var resultTurn = generateJSON(titlePrompt, session, maxTokens = 8192, timeoutMs = 90_000)
        var groups = titleGroups(resultTurn.obj, ordered, knownIds)
        var declared = declaredTopicCount(resultTurn.obj, resultTurn.raw)

        // Up to two retries while the title list looks cut short; a retry is kept only if it lists at least as many topics.
        for (attempt in 0 until 2) {
            if (!titlesIncomplete(resultTurn.finishReason, groups.size, declared)) break
            val retry = titlePrompt + "\n\n            Previous answer declared n=$declared but listed ${groups.size} topics (finish=${resultTurn.finishReason}). Output the FULL list. n first, then every topic.\n            "
            val again = generateJSON(retry, session, maxTokens = 16384, timeoutMs = 120_000)
            val againGroups = titleGroups(again.obj, ordered, knownIds)
            if (againGroups.size >= groups.size) {
                resultTurn = again
                groups = againGroups
                declared = declaredTopicCount(again.obj, again.raw)
            }
        }

        if (groups.isEmpty()) {
            groups = listOf(
                TitleGroup(
                    title = if (place == channel) "Channel conversation" else place,
                    ts = ordered.mapNotNull { it.ts },
                    existingId = null,
                ),
            )
        }
        val seeded = applySeedNewTopics(groups, ordered)
        val placeKind = if (channel.startsWith("D")) "dm" else "channel"

        // Second pass: one detail call per topic.
        val prepared = mutableListOf<PreparedThread>()
        val planned = mutableListOf<PreparedTopic>()
        val calls = mutableListOf<ClusterDetailPass>()
        for (group in seeded) {
            val tsSet = group.ts.toSet()
            val subset = ordered.filter { (it.ts ?: "") in tsSet }
            val slice = if (subset.isEmpty()) ordered else subset
            val windowText = slice.joinToString("\n") { m ->
                val who = m.name ?: m.user ?: "unknown"
                "[${m.ts ?: ""}] $who: ${m.text}"
            }
            val topicRule = if (group.forceNew) {
                "The user asked @ThreadPool to start a NEW topic from this Slack thread. Do not continue an existing id."
            } else if (group.existingId != null) {
                "This continues existing topic ${group.existingId}. Update it; do not invent another id."
            } else {
                "This is a new topic. Do not invent a topic id."
            }
            val detailPrompt = """
                $me

                Place: $place
                Topic title (already decided): ${group.title}
                $topicRule

                Messages in THIS topic:
                $windowText

                Fill in details for this one topic. Keep or improve the title if it is still a quoted message.
                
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
    

                People map: everyone involved — speakers, @mentions, and names said in the text without a tag. Use the display name from the transcript. Never list Me, @user, or a Slack user id as a person — those are aliases for a real name already in the transcript. last_at is that person's latest message timestamp.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask"}]}
            """.trimIndent()
            val detailGen = generateJSON(detailPrompt, session, maxTokens = 8192, timeoutMs = 90_000)
            calls.add(ClusterDetailPass(group.title, detailPrompt, detailGen.raw))
            val obj = detailGen.obj
            var row = parseTopicRow(obj) ?: TopicSlice(
                title = group.title,
                summary = slice.joinToString("\n") { m ->
                    "${m.name ?: m.user ?: "unknown"}: ${m.text}"
                },
                attention = "participated",
                entityKeys = emptyList(),
                people = emptyList(),
                statements = emptyList(),
                blockedBy = emptyList(),
                blocking = emptyList(),
            )
            if (row.title.isEmpty()) row = row.copy(title = group.title)
            if (looksLikeQuotedMessage(row.title, ordered)) {
                row = row.copy(
                    title = group.title.ifEmpty { shortSubject(row.summary) },
                )
            }
            row = row.copy(people = mergePeople(row.people, slice, selfName, selfSlackId))
            val msgTs = jsonStringList(obj.optJSONArray("message_ts")).ifEmpty { group.ts }
            val topicAddress = msgTs.firstOrNull() ?: ordered.firstOrNull()?.ts ?: ""
            // Seeded topics key on the Slack thread of their first message.
            val seedTs = subset.firstOrNull()?.threadTs?.takeIf { it.isNotEmpty() } ?: topicAddress
            var itemId = when {
                group.forceNew -> "slack:$channel:seed:$seedTs"
                group.existingId != null -> "slack:$channel:${group.existingId}"
                else -> "slack:$channel:$topicAddress"
            }
            val tsToText = slice.groupBy { it.ts ?: "" }
            val evs = msgTs.map { mts ->
                mapOf(
                    "ts" to mts,
                    "url" to slackArchiveLink(channel, mts, teamUrl),
                    "item_id" to "$channel:$mts",
                ) + (tsToText[mts]?.firstOrNull()?.text?.let { preview ->
                    val p = previewWords(preview)
                    if (p.isEmpty()) emptyMap() else mapOf("preview" to p)
                }.orEmpty())
            }
            val kind = if (placeKind == "dm") "dm" else "mention"
            prepared += PreparedThread(
                itemId = itemId,
                sourceId = channel,
                sourceUrl = evs.lastOrNull()?.get("url"),
                kind = kind,
                title = row.title,
                summary = row.summary,
                attention = row.attention,
                people = row.people,
                statements = row.statements,
                entityKeys = row.entityKeys,
                latestAt = SlackTime.iso(msgTs.lastOrNull() ?: topicAddress, true),
                channelName = placeKind,
                channelLabel = place,
                blockedBy = row.blockedBy,
                blocking = row.blocking,
                durableFacts = emptyList(),
                events = evs,
            )
            planned += PreparedTopic(
                title = row.title,
                summary = row.summary,
                attention = row.attention,
                entityKeys = row.entityKeys,
                people = row.people,
                events = evs.map { ev ->
                    mapOf(
                        "platform" to "slack",
                        "url" to ev["url"],
                        "place" to placeKind,
                        "place_label" to place,
                        "channel_id" to channel,
                        "channel_name" to place,
                        "ts" to ev["ts"],
                        "preview" to ev["preview"],
                    )
                },
                itemIds = listOf(itemId),
                blockedBy = row.blockedBy,
                blocking = row.blocking,
                facts = emptyList(),
                seedNewTopic = group.forceNew,
            )
        }

        val rawBundle = (listOf("n=$declared listed=${groups.size} finish=${resultTurn.finishReason}\n${resultTurn.raw}") +
            calls.map { it.rawResponse }).joinToString("\n\n---\n\n")

        return ClusterChannelResult(
            prepared,
            planned,
            titlePrompt,
            rawBundle,
            resultTurn.model,
            calls,
        )
    }
}
