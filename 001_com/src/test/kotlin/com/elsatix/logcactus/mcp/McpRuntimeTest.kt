/*
 * Runs a real LogcatSessionController over AdbLogStreamGateway for one tab, attaches McpRuntime to
 * its bridge the same way the application does, and sends JSON-RPC to the MCP endpoint over
 * loopback HTTP. The port comes from opening and closing a ServerSocket on port 0 and is passed in
 * through the `logcactus.mcp.port` system property. Creating, binding and disposing the bridge run
 * on the Swing event thread via invokeAndWait.
 */
package com.elsatix.logcactus.mcp

import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.elsatix.logcactus.presentation.logcat.compose.ComposeUiBridge
import com.elsatix.logcactus.standalone.AdbDeviceCatalog
import com.elsatix.logcactus.standalone.AdbLogStreamGateway
import com.elsatix.logcactus.standalone.FilePreferencesStore
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ViewSettingsStore
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail

/** The MCP server over the bridge of a tab joined as the program joins it, streaming the adb stand-in's sample log. */
class McpRuntimeTest {
    private val http = HttpClient.newHttpClient()

    private fun post(port: Int, body: String, origin: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/mcp"))
            .header("Content-Type", "application/json")
            .apply { if (origin != null) header("Origin", origin) }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        return http.send(request, HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Sends a tools/call request with the fixed id 7 and returns the raw body, with args spliced
     * in as literal JSON text.
     */
    private fun call(port: Int, tool: String, args: String) =
        post(port, """{"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"$tool","arguments":$args}}""").body()

    @Test
    fun agentsReadTheActiveTabsLogsOverLoopback() {
        val dir = Files.createTempDirectory("mcp")
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("logcactus.mcp.port", port.toString())
        val provider = SimpleDeviceProvider("emulator-5554", "Pixel_7 (emulator-5554)")
        lateinit var bridge: ComposeUiBridge
        SwingUtilities.invokeAndWait { bridge = ComposeUiBridge(provider, AdbDeviceCatalog(), ViewSettingsStore(dir.resolve("v"))) }
        val controller = LogcatSessionController(provider, AdbLogStreamGateway(), FilePreferencesStore(dir.resolve("p")), bridge)
        SwingUtilities.invokeAndWait { bridge.bind(controller) }
        controller.start()
        McpRuntime.attach { bridge }
        McpRuntime.setEnabled(true)
        try {
            assertTrue(McpRuntime.running)
            val deadline = System.currentTimeMillis() + 10_000
            // Logs arrive asynchronously, so the test polls get_logs every 50 ms for up to ten
            // seconds until the crash line passes the tag filter.
            while (!call(port, "get_logs", """{"filter":"tag:AndroidRuntime"}""").contains("FATAL EXCEPTION: main")) {
                if (System.currentTimeMillis() > deadline) fail("no logs over MCP")
                Thread.sleep(50)
            }
            assertTrue(call(port, "list_devices", "{}").contains("emulator-5554"))
            assertTrue(post(port, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""").body().contains("get_bug_report"))
            // A request carrying a foreign Origin header is answered with 403.
            assertEquals(403, post(port, "{}", origin = "http://example.com").statusCode())
        } finally {
            // Runs even when an assertion fails, so the server is disabled and the stream stopped,
            // and running reads false afterwards.
            McpRuntime.setEnabled(false)
            McpRuntime.detach()
            controller.stop()
            SwingUtilities.invokeAndWait { bridge.dispose() }
        }
        assertFalse(McpRuntime.running)
    }
}
