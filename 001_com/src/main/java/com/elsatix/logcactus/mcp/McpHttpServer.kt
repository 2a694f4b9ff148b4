package com.elsatix.logcactus.mcp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loopback MCP endpoint (`POST /mcp`): bare JSON responses, no sessions, no SSE.
 *
 * Security model:
 *  - binds to [InetAddress.getLoopbackAddress] only; never the wildcard address.
 *  - rejects any request whose `Host` header isn't loopback (DNS-rebinding
 *    defence: an attacker domain resolving to 127.0.0.1 still presents its own
 *    name in `Host`). A missing `Origin` is allowed (plain HTTP clients don't
 *    send one) but a foreign one is rejected.
 *  - only POST is accepted; anything else gets 405.
 */
class McpHttpServer(
  private val protocol: McpProtocol,
  port: Int,
) {
  private val server: HttpServer = HttpServer.create(
    InetSocketAddress(InetAddress.getLoopbackAddress(), port),
    0,
  )

  init {
    server.createContext("/mcp") { ex -> ex.use { handle(it) } }
    server.executor = Executors.newCachedThreadPool { r ->
      Thread(r, "logcactus-mcp").apply { isDaemon = true }
    }
  }

  /** The port actually bound (differs from the request when port 0 was asked for). */
  val port: Int get() = server.address.port

  fun start() = server.start()

  fun stop() {
    server.stop(0)
    (server.executor as? ExecutorService)?.shutdownNow()
  }

  private fun handle(ex: HttpExchange) {
    val host = ex.requestHeaders.getFirst("Host")
    val origin = ex.requestHeaders.getFirst("Origin")
    if (!isLocalHost(host) || !isLocalOrigin(origin)) {
      reply(ex, 403, "forbidden")
      return
    }
    if (ex.requestMethod != "POST") {
      ex.responseHeaders.add("Allow", "POST")
      reply(ex, 405, "POST only")
      return
    }
    val body = ex.requestBody.readNBytes(MAX_BODY + 1)
    if (body.size > MAX_BODY) {
      reply(ex, 413, "too large")
      return
    }
    val answer = protocol.handle(body.toString(Charsets.UTF_8))
    if (answer == null) {
      reply(ex, 202, "") // notification: accepted, nothing to return
    } else {
      reply(ex, 200, answer, "application/json")
    }
  }

  private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "text/plain") {
    val bytes = text.toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    if (bytes.isEmpty()) {
      ex.sendResponseHeaders(code, -1)
    } else {
      ex.sendResponseHeaders(code, bytes.size.toLong())
      ex.responseBody.write(bytes)
    }
  }

  companion object {
    private const val MAX_BODY = 1 shl 20 // 1 MiB

    // Loopback names as they appear in a Host header; IPv6 in brackets.
    private val LOCAL = setOf("127.0.0.1", "localhost", "[::1]")

    fun isLocalHost(header: String?): Boolean {
      if (header == null) return false
      val host = when {
        header.startsWith("[") -> header.substringBefore(']') + "]"
        else -> header.substringBefore(':')
      }
      return host in LOCAL
    }

    fun isLocalOrigin(origin: String?): Boolean {
      if (origin == null) return true // non-browser client
      val host = runCatching { URI(origin).host }.getOrNull() ?: return false
      return host in LOCAL || host == "::1"
    }
  }
}
