package ai.pellevio.threadpool.api

import ai.pellevio.threadpool.google.EmailTrack

class VertexClient {
    // Asks the model whether an email thread is worth tracking; a missing reason
    // falls back to "work" or "other" depending on the verdict.
    fun classifyEmailTrack(
        title: String,
        messages: List<SlackDraftMessage>,
        selfEmail: String,
        selfName: String,
        session: VertexSession
    ): EmailTrack.Verdict {
        val me = whoAmI(if (selfName.isEmpty()) selfEmail else selfName, selfEmail)
        val preview = messages.take(4).joinToString("\n") { m ->
            val who = m.name ?: m.user ?: "unknown"
            val body = m.text.take(500)
            "[${m.kind ?: "message"}] $who: $body"
        }
        val prompt = """
            $me

            Decide whether ThreadPool should TRACK this email (remember it as work or correspondence).

            TRACK true: a human wrote to me; a real conversation; meeting notes; something I may need to follow up; GitHub/Jira/work notification about work I do.
            TRACK false: newsletter, promotion, marketing, mailing list, fundraising blast, social notification, automated digest, unsubscribe mail, shipping/receipt spam.

            Subject: $title
            Lines:
            $preview

            JSON only:
            {"track":false,"reason":"newsletter"}
            reason: newsletter|promo|notification|receipt|digest|work|conversation|other
        """.trimIndent()
        val generated = generateJSON(prompt, session, 256, 20000)
        val track = if (generated.obj.has("track")) generated.obj.optBoolean("track", true) else true
        val reason = generated.obj.optString("reason", "").trim()
        return EmailTrack.Verdict(
            track,
            reason.ifEmpty { if (track) "work" else "other" },
            prompt,
            generated.raw
        )
    }
}
