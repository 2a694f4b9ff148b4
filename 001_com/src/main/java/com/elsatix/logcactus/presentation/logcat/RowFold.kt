package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry

/**
 * Display-time fold of a run of rows, keyed by [key]. [hidden] holds the run's rows and
 * [expanded] tells whether they are shown.
 */
class RowFold(
    val kind: Kind,
    val key: LogEntry,
    val expanded: Boolean,
    val hidden: List<RenderedLine>,
) {
    enum class Kind { STACK, DETAIL, HEAD }
}
