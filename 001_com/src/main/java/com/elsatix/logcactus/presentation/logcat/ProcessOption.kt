/*
 * Represents one choice in the process dropdown and decides which log entries belong to it.
 * fromEntry builds an option whose label joins package, process name and pid, using a pid marker
 * for blank parts. all builds the catch-all option, and matches tests an entry against either
 * kind.
 */
package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry

data class ProcessOption(
    val all: Boolean,
    val label: String,
    val packageName: String,
    val processName: String,
    val pid: Int,
) {

    /**
     * Any single match is enough: a non-blank package, then a non-blank process name, then the pid
     * alone.
     */
    fun matches(entry: LogEntry): Boolean {
        if (all) return true
        if (packageName.isNotBlank() && packageName == entry.packageName) return true
        if (processName.isNotBlank() && processName == entry.processName) return true
        if (pid == entry.pid) return true
        return false
    }

    companion object {
        fun all(allLabel: String): ProcessOption =
            ProcessOption(
                all = true,
                label = allLabel,
                packageName = "",
                processName = "",
                pid = -1,
            )

        /**
         * Builds the process dropdown option for an entry; a label equal to
         * [allLabel] yields the "all" option.
         */
        fun fromEntry(e: LogEntry, allLabel: String): ProcessOption {
            val pkg = e.packageName
            val proc = e.processName
            val pid = e.pid
            // Example: blank package, process name app and pid 42 give the label pid:42 | app
            // (42).
            val label = "${pkg.ifBlank { "pid:$pid" }} | ${proc.ifBlank { "pid:$pid" }} ($pid)"
            // Mapping this case to the all option keeps a counted option from carrying the same
            // label as the catch-all.
            if (label == allLabel) return all(allLabel)
            return ProcessOption(
                all = false,
                label = label,
                packageName = pkg,
                processName = proc,
                pid = pid,
            )
        }
    }
}
