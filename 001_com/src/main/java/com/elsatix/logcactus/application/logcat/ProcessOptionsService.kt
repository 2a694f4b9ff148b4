/*
 * Builds process options from log entries: one per distinct label, with the all option first, and
 * entries with a blank package name skipped unless includeNoPackage is set.
 */
package com.elsatix.logcactus.application.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.ProcessOption

class ProcessOptionsService(private val allLabel: String) {

    fun build(source: List<LogEntry>, includeNoPackage: Boolean): List<ProcessOption> {
        val options = linkedMapOf<String, ProcessOption>()
        options[allLabel] = ProcessOption.all(allLabel)
        for (entry in source) {
            val option = ProcessOption.fromEntry(entry, allLabel)
            if (!includeNoPackage && option.packageName.isBlank()) {
                continue
            }
            // The first entry per label wins, so an entry labelled allLabel cannot displace the
            // all option.
            options.putIfAbsent(option.label, option)
        }
        return options.values.sortedWith(compareBy<ProcessOption> { if (it.all) 0 else 1 }.thenBy { it.label.lowercase() })
    }
}
