package ai.pellevio.threadpool.api

import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

// This file holds one part of the VertexClient class: title and summary helpers, prompt builders,
// the Gmail subject cleanup, and the request URL builder. Members declared in other parts and used here:
//   private fun generateJSON(prompt: String, session: VertexSession, maxTokens: Int, timeoutMs: Int): GeneratedJson
//   class BelongToTopicResult
class VertexClient {

    fun finalizeTopic(
        priorTitle: String,
        incomingTitle: String,
        summaries: List<String>,
        session: VertexSession,
    ): FinalizeTopicResult {
        val numbered = summaries.mapIndexed { i, s -> "[${i + 1}] $s" }.joinToString("\n\n")
        val prompt = """
            These notes are already ONE topic. People, blocking, statements, and Slack links were merged in code — do not remap them.

            Prior title: ${priorTitle.ifEmpty { "(new)" }}
            This page's title: $incomingTitle

            Member summaries:
            ${numbered.ifEmpty { incomingTitle }}

            Write a menu-bar title and a running fact summary from the member notes. No Slack channel name.
            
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
    
            Merge overlapping notes; keep the substance. Do not shrink the summary into a second title.

            JSON only:
            {"title":"","summary":""}
        """.trimIndent()
        var gen = generateJSON(prompt, session, maxTokens = 4096, timeoutMs = 60000)
        var title = gen.obj.optString("title", "").trim()
        var summary = gen.obj.optString("summary", "")
        if (title.isEmpty() && summary.trim().isEmpty()) {
            val retry = buildString {
                append(prompt)
                appendLine()
                appendLine()
                appendLine("            Previous answer had empty title and summary. Return the same JSON with both fields filled from the member notes. Do not return empty strings.")
                append("            ")
            }
            gen = generateJSON(retry, session, maxTokens = 8192, timeoutMs = 90000)
            title = gen.obj.optString("title", "").trim()
            summary = gen.obj.optString("summary", "")
        }
        if (title.isEmpty() && summary.trim().isEmpty()) {
            title = incomingTitle.ifEmpty { priorTitle.ifEmpty { "Topic" } }
            summary = summaries.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n").ifEmpty { title }
        }
        if (title.isEmpty()) title = summary.take(80)
        return FinalizeTopicResult(
            title,
            summary.ifEmpty { incomingTitle },
            prompt,
            gen.raw,
            gen.model,
        )
    }

    /** Gmail/Calendar subject cleanup only — not Vertex. */
    private fun gmailTopicTitle(subject: String): String {
        var s = subject.trim()
        while (true) {
            when {
                s.lowercase().startsWith("re:") -> s = s.drop(3).trim()
                s.lowercase().startsWith("fwd:") -> s = s.drop(4).trim()
                s.lowercase().startsWith("fw:") -> s = s.drop(3).trim()
                else -> break
            }
        }
        Regex("""^Notes from [“\"'](.+?)[”\"']""", RegexOption.IGNORE_CASE)
            .find(s)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return "$it meeting notes" }
        Regex("""^Invitation: (.+?) @ """, RegexOption.IGNORE_CASE)
            .find(s)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (s.isEmpty()) return "Email thread"
        return s
    }

    /**
     * Does this older message/thread belong on the same topic card as the incoming one?
     * Not keyword matching — model decides false when overlap is incidental.
     */
    fun belongToTopic(
        topicTitle: String,
        topicSummary: String,
        itemTitle: String,
        itemClip: String,
        session: VertexSession,
    ): BelongToTopicResult {
        val clip = itemClip.take(600)
        val sum = topicSummary.take(600)
        val prompt = """
            Does this older message/thread belong on the SAME topic card as the work below?

            Topic title: $topicTitle
            Topic summary: $sum

            Candidate title: $itemTitle
            Candidate preview: $clip

            belong=true only if this is clearly the same ongoing work (same ticket, same decision, same thread continuation).
            People in common or vague keyword overlap is not enough.

            JSON only:
            {"belong":false,"reason":""}
        """.trimIndent()
        val gen = generateJSON(prompt, session, maxTokens = 128, timeoutMs = 25000)
        val belong = gen.obj.optBoolean("belong", false)
        val reason = gen.obj.optString("reason", "").trim().ifEmpty { if (belong) "matched topic" else "not same work" }
        return BelongToTopicResult(belong, reason)
    }

    fun generateAgentAction(prompt: String, session: VertexSession): JSONObject {
        return generateJSON(prompt, session, maxTokens = 512, timeoutMs = 45000).obj
    }

    fun sameTopic(
        incomingTitle: String,
        incomingSummary: String,
        otherTitle: String,
        otherSummary: String,
        session: VertexSession,
    ): Boolean {
        val aIn = incomingSummary.take(400)
        val aPeek = otherSummary.take(400)
        val prompt = """
            Are these the SAME work topic (same ticket / same change), or two different subjects that just happened around the same time?

            A title: $incomingTitle
            A notes: $aIn

            B title: $otherTitle
            B notes: $aPeek

            same=true only if a person following the tray would want one row. People in common is not enough.

            JSON only:
            {"same":false}
        """.trimIndent()
        val gen = generateJSON(prompt, session, maxTokens = 64, timeoutMs = 20000)
        return gen.obj.optBoolean("same", false)
    }

    private fun whoAmI(name: String, slackId: String): String {
        val ident = name.takeIf { it.isNotEmpty() } ?: slackId
        val userIdClause = slackId.takeIf { it.isNotEmpty() }?.let { sid -> " with Slack id $sid" } ?: ""
        return """
            You help $ident$userIdClause keep track of their work conversations — what they owe, who owes them, and what was decided. "Me" means $ident. They may be named in a message without an @ mention.
        """.trimIndent()
    }

    private fun looksLikeQuotedMessage(title: String, messages: List<SlackDraftMessage>): Boolean {
        val t = title.trim()
        if (t.length <= 40) return false
        return messages.any { m ->
            val mt = m.text.trim()
            mt.isNotEmpty() && (mt.startsWith(t) || t.startsWith(mt.take(40)))
        }
    }

    private fun previewWords(text: String, count: Int = 20): String =
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(count).joinToString(" ")

    private fun shortSubject(summary: String): String {
        val first = summary.split('.', '\n').firstOrNull()?.trim() ?: summary
        return first.take(80)
    }

    @Throws(MalformedURLException::class)
    private fun generateURL(project: String, location: String, model: String, global: Boolean): URL {
        val spec = if (global) {
            "https://aiplatform.googleapis.com/v1/projects/$project/locations/global/publishers/google/models/$model:generateContent"
        } else {
            "https://$location-aiplatform.googleapis.com/v1/projects/$project/locations/$location/publishers/google/models/$model:generateContent"
        }
        return URL(spec)
    }

}
