/*
 * Enables the MCP runtime, then shows its last error if one is set, otherwise the server URL.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.mcp.McpRuntime

internal class McpTurnOnAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        McpRuntime.setEnabled(true)
        ui.showNotice(McpRuntime.lastError ?: "MCP server: ${McpRuntime.url}")
    }
}
