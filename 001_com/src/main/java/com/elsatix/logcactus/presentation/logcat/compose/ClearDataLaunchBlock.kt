/*
 * Runs ClearDataAction on the IO dispatcher, waits for its ActionResult, then shows the result's
 * message as a notice in the caller's context.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ComposeUiBridge.clearDataLaunchBlock(
    serial: String, pkg: String,
) {
    val r: ActionResult = withContext(Dispatchers.IO) { ClearDataAction(this@clearDataLaunchBlock, serial, pkg).run() }
    showNotice(r.message)
}
