/*
 * Zeroes the max content width whenever the bridge has no visible rows; collecting never returns
 * until the caller's coroutine is cancelled.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun LogcatComposeWidthReset(
    ui: ComposeUiBridge,
    maxContentWidthPx: MutableState<Int>
) {
    snapshotFlow(LogcatComposeNoVisibleRows(ui)).collect(LogcatComposeEmptyCollector(maxContentWidthPx))
}
