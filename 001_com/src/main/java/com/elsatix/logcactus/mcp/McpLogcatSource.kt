package com.elsatix.logcactus.mcp

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.CrashGroup

/**
 * The MCP server's read view of the open logcat window.
 */
interface McpLogcatSource {
  /** Devices attached right now. */
  fun devices(): List<DeviceRef>

  /** The device the log window follows, or null when none is selected. */
  fun selectedDeviceId(): String?

  /** The user's free-text filter + level/mine filters in the query box. */
  fun viewFilter(): ViewFilter

  /**
   * The loaded lines. [allBuffer] asks for the whole buffer; otherwise the
   * lines are narrowed to the [viewFilter].
   */
  fun entries(allBuffer: Boolean): List<LogEntry>

  /** Crash groups. */
  fun crashes(): List<CrashGroup>

  /** The user's bookmarked lines, formatted for an agent. */
  fun bookmarkLines(): List<String>

  /**
   * Write a bug report bundle from the given [lines].
   * @return the path of the written file.
   */
  fun bugReport(lines: List<String>, source: String): String

  /**
   * Capture an image of the open device's current screen, or null when it can't be
   * read.
   */
  fun screenshot(): ByteArray?

  class ViewFilter(
    val query: String,
    val level: String,
    val minePackage: String,
  )
}
