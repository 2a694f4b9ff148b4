/*
 * Builds session metadata from device and app lookups, writes it with the entries through
 * SessionFile.write, and returns a status message for the user.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.standalone.SessionFile
import java.io.File
import java.time.ZonedDateTime

internal fun ComposeUiBridge.saveSessionMessageBlock(
    serial: String?, known: String?,
    filter: String, visibleOnly: Boolean,
    file: File, entries: List<LogEntry>,
): String {
    val dev = serial?.let { deviceInfoCollector.device(it) }
    val pkg = resolvePackage(serial, known)
    // App details are looked up only when a serial exists and the resolved package is not blank;
    // otherwise the app field falls back to the package string.
    val app = if (serial != null && pkg.isNotBlank()) deviceInfoCollector.app(serial, pkg) else null
    val meta = linkedMapOf(
        "saved" to ZonedDateTime.now().toString(),
        "device" to "${dev?.title ?: ""}${
            dev?.let { " · Android ${it.androidRelease} (API ${it.sdk})" } ?: ""
        }",
        "app" to (app?.let { "${it.packageName} ${it.versionName} (${it.versionCode})" } ?: pkg),
        "filter" to filter,
        "scope" to if (visibleOnly) "filtered" else "all",
    )
    // Any exception thrown by the write becomes a "Save failed" message instead of propagating.
    return runCatching { SessionFile.write(file, meta, entries) }
        .map { "Session saved: ${file.name} (${entries.size} lines)" }
        .getOrElse { "Save failed: ${it.message}" }
}
