/*
 * Writes the captured log entries to a session file along with the selected device and the current
 * filter, then reports the line count or the exception message in a notification.
 */
package com.elsatix.logcactus.plugin.tools

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.standalone.SessionFile
import com.intellij.notification.NotificationType

import java.io.File

/**
 * Save the captured [entries] to [target] together with the selected device and the
 * current filter, and notify the user of the result.
 */
internal fun DeviceTools.saveSessionFile(target: File, entries: List<LogEntry>) {
    runCatching {
        // With no device selected, the device entry is stored as an empty title instead of being
        // left out of the map.
        SessionFile.write(
            target,
            mapOf("device" to (session.selected?.title ?: ""), "filter" to session.query),
            entries,
        )
    }
        .onSuccess { notify("Session saved: ${target.name} (${entries.size} lines)") }
        .onFailure { e -> notify("Could not save the session: ${e.message}", NotificationType.ERROR) }
}
