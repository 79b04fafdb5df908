/*
 * Carries one IMAP session over a single socket. connect opens it plain or with TLS,
 * upgradeStartTls can later wrap the plain socket in TLS, and write sends each command as one
 * CRLF-terminated UTF-8 line. readLine collects bytes in leftover until a CRLF appears, returns
 * the text before it and keeps the rest for the next call. Every socket change goes through
 * attach, which replaces both streams and empties leftover. close clears all state so connect can
 * run again.
 */
package ai.pellevio.threadpool.imap

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Raw socket transport for one IMAP session with CRLF line-buffered reads. */
internal class ImapStream {

    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    /**
     * Holds bytes read from the socket that no readLine has returned yet.
     */
    private val leftover = ByteArrayOutputStream()

    /**
     * Only "imaps" or "ssl", in any letter case, start with TLS; any other value connects plain.
     */
    fun connect(host: String, port: Int, tlsMode: String) {
        val s = when (tlsMode.lowercase()) {
            "imaps", "ssl" -> connectTls(host, port)
            else -> connectPlain(host, port)
        }
        attach(s)
    }

    fun upgradeStartTls(host: String) {
        val plain = socket ?: throw ImapClientException("IMAP TLS failed: no plain socket")
        // autoClose is true, so closing the TLS socket also closes the plain one beneath it.
        val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
            plain,
            host,
            plain.port,
            true,
        ) as SSLSocket
        ssl.soTimeout = 60_000
        // Verify the certificate is for [host], as HTTPS does, before the password goes over it.
        ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        ssl.startHandshake()
        attach(ssl)
    }

    fun write(text: String) {
        val out = output ?: throw ImapClientException("IMAP error: not connected")
        out.write((text + "\r\n").toByteArray(StandardCharsets.UTF_8))
        out.flush()
    }

    fun readLine(): String {
        val inp = input ?: throw ImapClientException("IMAP error: not connected")
        while (true) {
            val buf = leftover.toByteArray()
            val idx = indexOfCrlf(buf)
            if (idx >= 0) {
                // Decoding only whole lines keeps a multi-byte UTF-8 character split across two
                // reads intact. For a buffer of "A1 OK\r\n* 3", this returns "A1 OK" and keeps "*
                // 3".
                val line = String(buf, 0, idx, StandardCharsets.UTF_8)
                leftover.reset()
                leftover.write(buf, idx + 2, buf.size - idx - 2)
                return line
            }
            val chunk = ByteArray(4096)
            // Read failures, including the 60-second read timeout, surface as ImapClientException,
            // as does end of stream.
            val n = try {
                inp.read(chunk)
            } catch (e: Exception) {
                throw ImapClientException("IMAP error: ${e.message ?: "read timeout"}")
            }
            if (n < 0) throw ImapClientException("IMAP error: connection closed")
            leftover.write(chunk, 0, n)
        }
    }

    fun close() {
        // The fields are cleared even if closing the socket throws.
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
        leftover.reset()
    }

    private fun attach(s: Socket) {
        socket = s
        input = BufferedInputStream(s.getInputStream())
        output = BufferedOutputStream(s.getOutputStream())
        leftover.reset()
    }

    private fun connectPlain(host: String, port: Int): Socket {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 60_000)
            s.soTimeout = 60_000
            return s
        } catch (e: Exception) {
            val msg = e.message.orEmpty().lowercase()
            // A refused connection gets a hint to start the local bridge; other failures keep the
            // original message.
            val detail = if (msg.contains("refused") || msg.contains("econnrefused")) {
                "nothing listening on $host:$port — if this is Proton Bridge, start it first"
            } else {
                "$host:$port — ${e.message}"
            }
            throw ImapClientException("IMAP connect failed: $detail")
        }
    }

    private fun connectTls(host: String, port: Int): SSLSocket {
        return try {
            (SSLSocketFactory.getDefault().createSocket(host, port) as SSLSocket).apply {
                soTimeout = 60_000
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                startHandshake()
            }
        } catch (e: Exception) {
            throw ImapClientException("IMAP TLS failed: ${e.message}")
        }
    }

    private fun indexOfCrlf(bytes: ByteArray): Int {
        // A CR as the last byte is not matched, so readLine waits for the next read; an empty or
        // one-byte buffer returns -1.
        for (i in 0 until bytes.size - 1) {
            if (bytes[i].toInt() == '\r'.code.toByte().toInt() &&
                bytes[i + 1].toInt() == '\n'.code.toByte().toInt()
            ) {
                return i
            }
        }
        return -1
    }
}
