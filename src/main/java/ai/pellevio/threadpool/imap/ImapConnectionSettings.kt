/*
 * Holds the IMAP server settings that can be serialized, plus ready-made provider presets and a
 * check that rejects loopback hosts for mobile use. The presets leave username and email empty, so
 * callers fill those in with copy.
 */
package ai.pellevio.threadpool.imap

import kotlinx.serialization.Serializable

@Serializable
data class ImapConnectionSettings(
    val host: String,
    val port: Int,
    val tls: String,
    val username: String,
    val email: String,
) {
    val isLoopback: Boolean
        get() = isLoopbackHost(host)

    @Throws(ImapMobileValidationException::class)
    fun validateForMobile() {
        if (isLoopback) throw ImapMobileValidationException()
    }

    companion object {
        /**
         * This preset's host is loopback, so calling validateForMobile on it always throws.
         */
        val protonBridgePreset = ImapConnectionSettings(
            host = "127.0.0.1",
            port = 1143,
            tls = "starttls",
            username = "",
            email = "",
        )

        val fastmailPreset = ImapConnectionSettings(
            host = "imap.fastmail.com",
            port = 993,
            tls = "imaps",
            username = "",
            email = "",
        )

        val icloudPreset = ImapConnectionSettings(
            host = "imap.mail.me.com",
            port = 993,
            tls = "imaps",
            username = "",
            email = "",
        )

        fun isLoopbackHost(host: String): Boolean {
            val h = host.lowercase()
            return h == "127.0.0.1" || h == "localhost" || h == "::1"
        }
    }
}
