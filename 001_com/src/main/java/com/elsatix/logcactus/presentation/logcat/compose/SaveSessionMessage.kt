/*
 * Builds a session header from device and app details, then writes it with the log entries to a
 * file and returns a notice string describing the outcome. The run method resolves the package
 * through the bridge and looks up device details only when a serial exists. A write failure
 * becomes a "Save failed" message instead of being thrown.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.standalone.SessionFile
import java.io.File
import java.time.ZonedDateTime

/**
 * Gather device + app info and write a self-described session file. Returns the user-facing
 * notice.
 */
internal class SaveSessionMessage(
    private val bridge: ComposeUiBridge,
    private val serial: String?,
    private val known: String?,
    private val filter: String?,
    private val visibleOnly: Boolean,
    private val file: File,
    private val entries: List<LogEntry>,
) {
    suspend fun run(): String {
        val device = serial?.let { it -> bridge.deviceInfoCollector.device(it) }
        val pkg = bridge.resolvePackage(serial, known)
        // App details need both a serial and a non-blank package; otherwise app is null and
        // appText falls back to the raw package, which may be blank.
        val app = if (serial != null && pkg.isNotBlank()) {
            bridge.deviceInfoCollector.app(serial, pkg)
        } else {
            null
        }
        // Without a device this is an empty string; title "T", release 14 and sdk 34 give "T ·
        // Android 14 (API 34)".
        val deviceText = (device?.title ?: "") +
            (if (device != null) " · Android ${device.androidRelease} (API ${device.sdk})" else "")
        val appText = if (app != null) "${app.packageName} ${app.versionName} (${app.versionCode})" else pkg
        // linkedMapOf keeps insertion order, so the header keys stay in the listed order; filter
        // may be null.
        val meta = linkedMapOf(
            "saved" to ZonedDateTime.now().toString(),
            "device" to deviceText,
            "app" to appText,
            "filter" to filter,
            "scope" to if (visibleOnly) "filtered" else "all",
        )
        // The line count is the size of entries, so 250 entries gives "Session saved: x.log (250
        // lines)".
        return runCatching { SessionFile.write(file, meta, entries) }
            .fold({ "Session saved: ${file.name} (${entries.size} lines)" }, { "Save failed: ${it.message}" })
    }

}
