package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.google.EmailKind
import org.json.JSONObject

class VertexClient {
    /** Cluster one Google place (email thread, chat space, or doc) into topics. */
    fun clusterGooglePlace(
        platform: String,
        placeId: String,
        title: String,
        url: String,
        selfEmail: String,
        selfName: String,
        messages: List<SlackDraftMessage>,
        activeTopics: List<ChannelActiveTopic>,
        session: VertexSession,
    ): ClusterChannelResult {
        val me = whoAmI(selfName.ifEmpty { selfEmail }, selfEmail)
        val isEmail = EmailKind.isEmail(platform)
        val emailSrcKey = EmailKind.source(platform)
        val isChat = platform == "gchat"
        val placeLabel = when {
            isEmail -> "Place: email thread — $title. Each line is NEW content only; quoted forwards/replies were stripped. No attachments."
            isChat -> "Place: Google Chat space — $title. Each line is one message in chronological order."
            else -> "Place: Google Doc, Sheet, or Slide — $title. Each comment includes the highlighted text and the paragraph or spreadsheet row it sits on. The comment text alone is not enough."
        }
        val existingBlock =
            if (activeTopics.isEmpty()) ""
            else "\n\n            Topics we already store for this place (use existing_id only from this list — never invent an id):\n            " +
                activeTopics.joinToString("\n") { t -> "existing_id=${t.id} title=${t.title} keys=${t.entityKeys.joinToString(",")}" } +
                "\n            "
        val outSchema = if (activeTopics.isEmpty()) {
            """{"n":1,"topics":[{"title":"","i":[0]}]}"""
        } else {
            """{"n":1,"topics":[{"title":"","i":[0],"existing_id":""}]}"""
        }
        // Each line is prefixed with its index so the model can group lines by `i`.
        val transcript = messages.mapIndexed { i, m ->
            val who = m.name ?: m.user ?: "unknown"
            "$i [${m.kind ?: "message"}] $who: ${m.text}"
        }.joinToString("\n")
        val threads = mutableListOf<PreparedThread>()
        val topics = mutableListOf<PreparedTopic>()
        val detailPasses = mutableListOf<ClusterDetailPass>()
        val keysFromText = jiraKeys(messages.map { it.text } + listOf(title, placeId))

        val titlePrompt: String
        val titlePass: GeneratedJson
        val groups: List<VertexClient.TitleGroup>
        val transcriptSeparator: String
        val n: Int
        val activeIds = activeTopics.map { it.id }.toSet()
        if (isEmail) {
            // An email thread is always a single topic titled from its subject.
            val emailTitle = gmailTopicTitle(title)
            val activeTopic = activeTopics.find { it.title.equals(emailTitle, true) }
            groups = listOf(
                VertexClient.TitleGroup(
                    title = emailTitle,
                    ts = messages.mapNotNull { it.ts },
                    existingId = activeTopic?.id,
                ),
            )
            n = 1
            transcriptSeparator = "\n"
            titlePrompt = """
                $me

                $placeLabel
                Email: one thread → exactly one topic (title from subject/meeting name). Do not split meeting notes by section headings.
            """.trimIndent()
            titlePass = GeneratedJson(JSONObject(), titlePrompt, session.model, "STOP")
        } else {
            titlePrompt = """
                $me

                $placeLabel
                ${if (isChat) {
                    "One Chat space may hold several topics — split by subject or ticket like Slack. A Jira key in the text is the attach."
                } else {
                    "One Doc, Sheet, or Slide file is usually one topic unless comments clearly belong to different tickets. A Jira key in the text is the attach."
                }}
                $existingBlock
                Lines (index, kind, text):
                $transcript

                Group the lines into work topics. Return titles and the line indexes that belong together. Do not write summaries yet.

                
        Title rules:
        - 3–8 words naming the work itself (the problem, change, or decision)
        - A ticket key as a prefix is fine when this slice IS that ticket (LOOPLAT-189 SEO fixes)
        - Do not write status ("design doc updated", "PR opened", "reviewed and approved", "progress")
        - Never paste or quote a Slack message, commit subject, or Jira summary field as the title
    
                If there is any conversation, n is at least 1.

                Keep JSON compact and complete. Put n first. Use the line index `i`.${if (activeTopics.isEmpty()) "" else " existing_id only if it is in the list above."}

                JSON only:
                $outSchema
            """.trimIndent()

            val firstPass = generateJSON(titlePrompt, session, 8192, 90000)
            val primaryGroups = titleGroups(firstPass.obj, messages, activeIds)
            val primaryN = declaredTopicCount(firstPass.obj, firstPass.raw)
            var bestTitleKey = firstPass
            var bestGroups = primaryGroups
            var bestN = primaryN
            var titleAttempts = 0
            // Ask again when the answer listed fewer topics than it declared; keep the fuller list.
            while (titleAttempts < 2 && titlesIncomplete(bestTitleKey.finishReason, bestGroups.size, bestN)) {
                titleAttempts++
                val retry = titlePrompt + """

                Previous answer declared n=$bestN but listed ${bestGroups.size} topics (finish=${bestTitleKey.finishReason}). Output the FULL list. n first, then every topic.
                """
                val pass = generateJSON(retry, session, 16384, 120000)
                val retryGroups = titleGroups(pass.obj, messages, activeIds)
                val retryN = declaredTopicCount(pass.obj, pass.raw)
                if (retryGroups.size >= bestGroups.size) {
                    bestTitleKey = pass
                    bestGroups = retryGroups
                    bestN = retryN
                }
            }
            titlePass = bestTitleKey
            val parsedGroups = bestGroups
            transcriptSeparator = "\n"
            groups = parsedGroups.ifEmpty {
                listOf(
                    VertexClient.TitleGroup(
                        title = title,
                        ts = messages.mapNotNull { it.ts },
                        existingId = null,
                    ),
                )
            }
            n = bestN
        }

        for (g in groups) {
            val groupRows = messages.filter { (it.ts ?: "") in g.ts.toSet() }.ifEmpty { messages }
            val groupTranscript = groupRows.joinToString(transcriptSeparator) { m ->
                val who = m.name ?: m.user ?: "unknown"
                "[${m.kind ?: "message"}] $who: ${m.text}"
            }
            val emailRules = if (isEmail) """

                Email rules:
                - This is ONE email thread — one topic only. Summarize the whole thread; never split meeting notes by section headings.
                - Meeting/calendar notes: title from the meeting name; summary = decisions + action items across the full note.
                - GitHub/Jira/Atlassian notification mail: title the work item (PR, ticket), not the boilerplate; pull entity_keys from the notification text.
            """ else ""
            val detailPrompt = """
                $me

                $placeLabel
                Topic title (already decided): ${g.title}
                ${g.existingId?.let { "This continues existing topic $it. Update it; do not invent another id." } ?: "This is a new topic. Do not invent a topic id."}

                Lines in THIS topic:
                $groupTranscript

                Fill in details for this one topic.
                $emailRules
                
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
    
                kind=star is an action statement "Starred this thread".

                People map: From/authors. Never list Me as a person.

                JSON only:
                {"title":"","summary":"","attention":"needs_me|blocking_me|participated","entity_keys":[],"people":[{"name":"","involvement":"","last_at":""}],"blocked_by":[],"blocking":[],"statements":[{"who":"","when":"","what":"","kind":"commitment|decision|opinion|ask|action"}]}
            """.trimIndent()

            val pass = generateJSON(detailPrompt, session, 8192, 90000)
            detailPasses.add(ClusterDetailPass(g.title, detailPrompt, pass.raw))
            var topic = parseTopicRow(pass.obj) ?: TopicSlice(
                g.title,
                groupRows.joinToString(transcriptSeparator) { m -> "${m.name ?: m.user ?: "unknown"}: ${m.text}" },
                "participated",
                keysFromText,
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
            )
            if (topic.title.isEmpty()) topic = topic.copy(title = g.title)
            val keys = (topic.entityKeys + keysFromText + jiraKeys(listOf(topic.title, topic.summary))).distinct()
            topic = topic.copy(
                entityKeys = keys,
                people = mergePeople(topic.people, groupRows, selfName, selfEmail),
            )
            val statements = topic.statements.toMutableList()
            groupRows.filter { it.kind == "star" }.forEach { r ->
                statements.add(
                    mapOf(
                        "who" to (r.name ?: selfName),
                        "when" to (r.ts ?: ""),
                        "what" to "Starred this thread",
                        "kind" to "action",
                    ),
                )
            }
            topic = topic.copy(statements = statements)

            val firstTs = g.ts.firstOrNull() ?: messages.firstOrNull()?.ts ?: ""
            val itemId = when (val eid = g.existingId) {
                null -> "$platform:$placeId:$firstTs"
                else -> "$platform:$placeId:$eid"
            }
            val placeKey = when {
                isEmail -> "email $title"
                isChat -> "chat $title"
                else -> "doc $title"
            }
            val placeRow = mutableMapOf(
                "platform" to (if (isEmail) "email" else platform),
                "url" to url,
                "place" to (if (isEmail) "mailbox" else if (isChat) "chat" else "doc"),
                "place_label" to placeKey,
                "channel_id" to placeId,
                "channel_name" to title,
            )
            val link = mutableMapOf("ts" to firstTs, "url" to url, "item_id" to placeId)
            if (isEmail) {
                placeRow["source"] = emailSrcKey
                link["source"] = emailSrcKey
            }
            threads.add(
                PreparedThread(
                    platform,
                    itemId,
                    placeId,
                    url,
                    if (isEmail) "email" else if (isChat) "chat" else "doc",
                    topic.title,
                    topic.summary,
                    topic.attention,
                    topic.people,
                    topic.statements,
                    topic.entityKeys,
                    SlackTime.iso(g.ts.lastOrNull() ?: firstTs, withTz = true),
                    if (isEmail) "mailbox" else if (isChat) "chat" else "doc",
                    placeKey,
                    topic.blockedBy,
                    topic.blocking,
                    emptyList<Double>(),
                    listOf(link),
                ),
            )
            topics.add(
                PreparedTopic(
                    title = topic.title,
                    summary = topic.summary,
                    attention = topic.attention,
                    entityKeys = topic.entityKeys,
                    people = topic.people,
                    sources = listOf(placeRow),
                    messageTs = listOf(itemId),
                    blockedBy = topic.blockedBy,
                    blocking = topic.blocking,
                    emptyList(),
                ),
            )
        }
        val clusterRaw = (listOf("n=$n listed=${groups.size} finish=${titlePass.finishReason}${transcriptSeparator}${titlePass.raw}") +
            detailPasses.map { it.rawResponse }).joinToString("\n\n---\n\n")
        return ClusterChannelResult(
            threads = threads,
            topics = topics,
            prompt = titlePrompt,
            rawResponse = clusterRaw,
            model = titlePass.model,
            detailPasses = detailPasses,
        )
    }

}
