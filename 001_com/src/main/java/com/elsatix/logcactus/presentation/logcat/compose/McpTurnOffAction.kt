/*
 * Stateless singleton callback that disables the MCP runtime and shows no notice.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.mcp.McpRuntime

internal object McpTurnOffAction : () -> Unit {
    override fun invoke() {
        McpRuntime.setEnabled(false)
    }
}
