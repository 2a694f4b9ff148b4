/*
 * Builds the bug report text on the IO dispatcher, passes it to the copy callback, then shows a
 * notice with the line count.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ComposeUiBridge.launchReport(
    copy: (String) -> Unit,
    lines: List<String>,
    serial: String,
    minLevel: String,
    filter: String,
    known: String,
    source: String,
) {
    val text = withContext(Dispatchers.IO) { buildReportTextSuspend(serial, minLevel, filter, known, lines, source) }
    copy(text)
    showNotice("Bug report copied (${lines.size} lines)")
}
