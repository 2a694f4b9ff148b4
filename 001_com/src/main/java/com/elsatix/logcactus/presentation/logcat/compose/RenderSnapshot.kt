/*
 * Turns one snapshot of log entries into render data. The crash tracker is fed first, and its
 * report on crash changes goes out through the flag. Then the snapshot index is updated with the
 * filter, process and no-package choices, and its output is copied into a RenderResult.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatFilterCriteria
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import kotlin.jvm.internal.Ref

internal suspend fun ComposeUiBridge.renderSnapshot(
    crashChanged: Ref.BooleanRef, snapshot: List<LogEntry>,
    criteria: LogcatFilterCriteria, selected: ProcessOption, includeNoPackage: Boolean,
): ComposeUiBridge.RenderResult {
    // Written through the ref so the caller gets the crash change along with the returned result.
    crashChanged.element = crashTracker.feed(snapshot)
    val r = snapshotIndex.update(
       snapshot, criteria, selected, includeNoPackage)
    return ComposeUiBridge.RenderResult(r.processes, r.rows,
          r.tags, r.packages, r.processNames)
}
