/*
 * Answers MCP logcat queries from whichever LogCactus tab is active by reading its
 * ComposeUiBridge. The active bridge is looked up again through the supplied lambda on every call.
 * Most members run one property or method read inside ui, which blocks the caller until the Swing
 * event dispatch thread finishes. bugReport and screenshot only use ui to obtain the bridge, then
 * call it outside that block.
 */
package com.elsatix.logcactus.mcp

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatFormatter
import com.elsatix.logcactus.presentation.logcat.CrashGroup
import com.elsatix.logcactus.presentation.logcat.compose.ComposeUiBridge
import javax.swing.SwingUtilities

/**
 * The IDE [McpLogcatSource]: every read goes through the active tab's [ComposeUiBridge] (the same
 * state the UI shows), run on the Swing EDT.
 */
class BridgeMcpSource(private val activeBridge: () -> ComposeUiBridge?) : McpLogcatSource {
    private val formatter = LogcatFormatter()

    /** Run [block] on the EDT and return its value; throws if no active bridge exists. */
    private fun <T> ui(block: (ComposeUiBridge) -> T): T {
        // invokeAndWait returns nothing, so the Result carries either the value or the exception
        // back out of the lambda, and getOrThrow rethrows it on the caller's thread.
        var out: Result<T>? = null
        val run = {
            out = runCatching {
                val b = activeBridge() ?: error("No active LogCactus tab")
                block(b)
            }
        }
        // invokeAndWait throws when called from the dispatch thread itself, so on that thread the
        // block runs inline instead.
        if (SwingUtilities.isEventDispatchThread()) run() else SwingUtilities.invokeAndWait(run)
        // Both branches finish run before this line, so out is always set here.
        return out!!.getOrThrow()
    }

    private fun bridge() = ui { it }

    override fun devices(): List<DeviceRef> = ui { it.devices }

    override fun selectedDeviceId(): String? = ui { it.selectedDevice?.id }

    /**
     * When the mine filter is off, no package is reported even if one is being followed.
     */
    override fun viewFilter(): McpLogcatSource.ViewFilter = ui {
        McpLogcatSource.ViewFilter(
            query = it.query,
            level = it.level,
            minePackage = if (it.mineActive) it.followedPackage else "",
        )
    }

    override fun entries(allBuffer: Boolean): List<LogEntry> = ui {
        if (allBuffer) it.bufferEntries() else it.visibleEntries()
    }

    override fun crashes(): List<CrashGroup> = ui { it.crashGroups }

    /**
     * Only each bookmark's text is returned.
     */
    override fun bookmarkLines(): List<String> = ui { b -> b.bookmarks.map { it.text } }

    /**
     * Only the bridge lookup happens on the dispatch thread, and bugReportText runs on the calling
     * thread.
     */
    override fun bugReport(lines: List<String>, source: String): String =
        bridge().bugReportText(lines, source)

    override fun screenshot(): ByteArray? = bridge().screenshotPng()
}
