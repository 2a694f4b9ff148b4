/*
 * Builds the device menu shown from the side toolbar as a composable lambda: first a muted caption
 * naming the bridge's action target, then labeled sections of entries. Each entry pairs a label
 * with one of the single-purpose action objects, wrapped by close together with the shared
 * expanded state. Two parts depend on state read while composing: the Wi-Fi disconnect entry
 * appears only for a network device, and the AI agents section changes with whether the MCP
 * runtime reports it is running.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsatix.logcactus.mcp.McpRuntime

internal class SideToolbarMenuContent(
    private val ui: ComposeUiBridge,
    private val deviceMenuExpanded: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Kept to one unwrapped line and cut with an ellipsis when the target label is too long.
        Text(
            "Acts on: ${ui.actionTargetLabel()}",
            modifier = Modifier.padding(start = 14.dp, top = 2.dp, end = 14.dp),
            color = TextMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // Every entry collapses the device menu before running its action.
        MenuSection("Connection")
        MenuEntry("Connect via Wi-Fi…", close(deviceMenuExpanded, ShowWifiDialogAction(ui)))
        if (ui.selectedIsNetworkDevice) {
            MenuEntry("Disconnect this Wi-Fi device", close(deviceMenuExpanded, WifiDisconnectAction(ui)))
        }
        MenuSection("App")
        MenuEntry("Restart app", close(deviceMenuExpanded, RestartAppAction(ui)))
        MenuEntry("Force stop app", close(deviceMenuExpanded, ForceStopAppAction(ui)))
        MenuEntry("Clear app cache", close(deviceMenuExpanded, ClearAppCacheAction(ui)))
        MenuEntry("Clear app data…", close(deviceMenuExpanded, RequestClearDataAction(ui)), destructive = true)
        MenuEntry("Open deep link…", close(deviceMenuExpanded, OpenDeepLinkAction(ui)))
        MenuEntry("App info", close(deviceMenuExpanded, ShowAppInfoAction(ui)))
        MenuSection("Capture")
        MenuEntry("Screenshot", close(deviceMenuExpanded, TakeScreenshotAction(ui)))
        MenuSection("Sessions")
        MenuEntry("Save session…", close(deviceMenuExpanded, RequestSaveSessionAction(ui)))
        MenuEntry("Open session…", close(deviceMenuExpanded, OpenSessionAction(ui)))
        MenuEntry("Compare with session…", close(deviceMenuExpanded, CompareWithSessionAction(ui)))
        MenuSection("AI agents")
        if (McpRuntime.running) {
            // McpTurnOffAction is a singleton object, so it is passed as is, without the bridge.
            MenuEntry("MCP server: on — turn off", close(deviceMenuExpanded, McpTurnOffAction))
            MenuEntry("Copy MCP URL (${McpRuntime.url})", close(deviceMenuExpanded, CopyMcpUrlAction(ui)))
        } else {
            MenuEntry("MCP server: off — turn on (read-only)", close(deviceMenuExpanded, McpTurnOnAction(ui)))
            // When the server is off, a non-null lastError is shown as muted text under the
            // turn-on entry.
            McpRuntime.lastError?.let {
                Text(it, modifier = Modifier.padding(start = 14.dp, end = 14.dp), color = TextMuted, fontSize = 11.sp)
            }
        }
    }
}
