/*
 * Decides whether an email thread should go to classification. gate takes the first sender that is
 * not the user's own address and checks whether the user has engaged with the thread. It then
 * records that sender through EmailSenderSkipStore and packs the results into a Gate, whose
 * derived flags choose between classifying and skipping. normalizeEmail underlies every address
 * comparison, so raw header forms and the user's own address compare as plain lowercase addresses.
 */
package ai.pellevio.threadpool.google

import ai.pellevio.threadpool.api.SlackDraftMessage

import android.content.Context

import java.util.Locale

object EmailTrack {
    const val strikeLimit: Int = 3

    data class Verdict(
        val track: Boolean,
        val reason: String,
        val prompt: String = "",
        val raw: String = "",
    )

    data class Gate(
        val sender: String?,
        val senderName: String?,
        val engaged: Boolean,
        val alreadySkipped: Boolean,
        val exempt: Boolean,
    ) {
        /**
         * Classify only when none of the three conditions already settles the thread.
         */
        val needsClassify: Boolean
            get() = !engaged && !alreadySkipped && !exempt

        /**
         * Engagement overrides an earlier skip, and exempt is not consulted here.
         */
        val skipWithoutModel: Boolean
            get() = alreadySkipped && !engaged
    }

    fun normalizeEmail(raw: String?): String? {
        var value = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (value.isEmpty()) return null
        if (value.startsWith("mailto:")) {
            value = value.removePrefix("mailto:")
        }
        // Accept "Name <address>" forms by keeping only the bracketed address.
        val open = value.indexOf('<')
        val close = value.lastIndexOf('>')
        if (open >= 0 && close > open) {
            value = value.substring(open + 1, close).trim()
        }
        // Anything without '@' or still holding a space after extraction, such as "bob smith",
        // yields null.
        return value.takeIf { it.contains('@') && !it.contains(' ') }
    }

    fun isSelf(
        raw: String?,
        selfEmail: String,
    ): Boolean {
        // If either side fails to parse, the result is false, so two unparsable values never count
        // as the same person.
        val normalized = normalizeEmail(raw) ?: return false
        val self = normalizeEmail(selfEmail) ?: return false
        return normalized == self
    }

    fun gate(
        context: Context,
        spaceId: String?,
        title: String,
        messages: List<SlackDraftMessage>,
        selfEmail: String,
        starred: Boolean,
    ): Gate {
        val sender = externalSender(messages, selfEmail)
        val senderName = messages.firstOrNull { normalizeEmail(it.user) == sender }?.name
        val engaged = userEngaged(title, messages, selfEmail, starred)
        val skip =
            sender?.let {
                // A thread with no external sender records nothing, so alreadySkipped and exempt
                // both come out false.
                EmailSenderSkipStore.record(context, spaceId, it)
            }
        return Gate(
            sender = sender,
            senderName = senderName,
            engaged = engaged,
            alreadySkipped = skip?.isActiveSkip == true,
            exempt = skip?.exempt == true,
        )
    }

    private fun externalSender(
        messages: List<SlackDraftMessage>,
        selfEmail: String,
    ): String? {
        for (message in messages) {
            // Star entries mark user actions rather than authors, so they never count as the
            // sender.
            if (message.kind == "star") continue
            val normalized = normalizeEmail(message.user) ?: continue
            if (isSelf(normalized, selfEmail)) continue
            return normalized
        }
        return null
    }

    private fun userEngaged(
        title: String,
        messages: List<SlackDraftMessage>,
        selfEmail: String,
        starred: Boolean,
    ): Boolean {
        // A thread counts as engaged if it is starred, holds a star entry, or has any non-star
        // message from the user.
        if (starred) return true
        if (messages.any { it.kind == "star" }) return true
        return messages.any { message ->
            message.kind != "star" && isSelf(message.user, selfEmail)
        }
    }
}
