package com.elsatix.logcactus.mcp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elsatix.logcactus.presentation.logcat.compose.ComposeUiBridge
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Process-wide lifecycle for the embedded MCP server: the server is
 * started/stopped here, and its state is exposed to the Compose UI.
 *
 * Enabling is persisted to a marker file (~/.logcactus/mcp.enabled) so the
 * switch survives restarts.
 *
 * The active [ComposeUiBridge] is read from a provider on each use rather
 * than captured once.
 */
object McpRuntime {
    /** Fixed default port. A taken port is a failure rather than a fallback;
     * override with -Dlogcactus.mcp.port=N. */
    const val DEFAULT_PORT = 7788

    private val marker: Path = Paths.get(System.getProperty("user.home"), ".logcactus", "mcp.enabled")

    var running by mutableStateOf(false)
        private set
    var port by mutableStateOf(DEFAULT_PORT)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set

    val url: String get() = "http://127.0.0.1:$port/mcp"

    private var server: McpHttpServer? = null
    private var activeBridge: () -> ComposeUiBridge? = { null }

    /** Installs the bridge provider and starts the server if it was enabled
     * via the marker file or -Dlogcactus.mcp=true. */
    fun attach(activeBridge: () -> ComposeUiBridge?) {
        this.activeBridge = activeBridge
        val fromProperty = System.getProperty("logcactus.mcp").equals("true", ignoreCase = true)
        if (fromProperty || Files.exists(marker)) start()
    }

    /** Stops the server and drops the bridge, leaving the marker so the
     * next launch restores the enabled state. */
    fun detach() {
        stop()
        activeBridge = { null }
    }

    /** User flipped the settings toggle: persist the choice and start/stop. */
    fun setEnabled(on: Boolean) {
        if (on) {
            if (start()) runCatching {
                Files.createDirectories(marker.parent)
                if (!Files.exists(marker)) Files.createFile(marker)
            }
        } else {
            stop()
            runCatching { Files.deleteIfExists(marker) }
        }
    }

    @Synchronized
    private fun start(): Boolean {
        if (server != null) return true
        val wanted = System.getProperty("logcactus.mcp.port")?.toIntOrNull() ?: DEFAULT_PORT
        try {
            val protocol = McpProtocol(
                serverName = "logcactus",
                serverVersion = "1",
                instructions = "LogCactus gives read-only access to the Android logcat the user is looking at: " +
                    "devices, filtered log lines, crashes, bug reports, screenshots.",
                tools = LogcatMcpTools(BridgeMcpSource { activeBridge() }).all(),
            )
            val s = McpHttpServer(protocol, wanted)
            s.start()
            server = s
            port = s.port
            lastError = null
            running = true
            return true
        } catch (e: Exception) {
            lastError = "MCP server did not start on port $wanted: ${e.message}"
            running = false
            return false
        }
    }

    @Synchronized
    private fun stop() {
        server?.stop()
        server = null
        running = false
    }
}
