/*
 * Copies the MCP server URL to the system clipboard, then shows a confirming notice.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.mcp.McpRuntime

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

internal class CopyMcpUrlAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        // A null owner means no lost-ownership callback when something else later replaces the
        // clipboard.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(McpRuntime.url), null)
        ui.showNotice("MCP URL copied (read-only, localhost only)")
    }
}
