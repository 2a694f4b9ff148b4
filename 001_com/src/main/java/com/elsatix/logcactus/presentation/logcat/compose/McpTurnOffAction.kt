package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.mcp.McpRuntime

private object McpTurnOffAction : () -> Unit {
    override fun invoke() {
        McpRuntime.setEnabled(false)
    }
}
