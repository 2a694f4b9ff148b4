package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry

/** A deduplicated crash / ANR, keyed by [signature]. */
data class CrashGroup(
    val kind: CrashKind,
    val signature: String,
    val title: String,
    val packageName: String,
    val firstSeen: Long,
    val sample: List<String>,
    var count: Int,
    var lastSeen: Long,
    var lastEntry: LogEntry,
)
