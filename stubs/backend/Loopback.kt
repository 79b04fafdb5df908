// Shared by the stand-ins under stubs/ (the backend's and the vendors'): starts one stand-in's HTTP server on
// 127.0.0.1 on a free port, handling [path] on its own daemon thread, and answers its base URL.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

fun serveOnLoopback(name: String, path: String, handler: (HttpExchange) -> Unit): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext(path) { handler(it) }
    server.executor = Executors.newSingleThreadExecutor { r -> Thread(r, "$name-stand-in").apply { isDaemon = true } }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}
