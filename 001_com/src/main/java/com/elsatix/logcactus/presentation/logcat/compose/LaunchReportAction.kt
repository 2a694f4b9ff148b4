/*
 * Builds bug report text off the main thread, hands it to the copy function, then shows a notice
 * with the line count.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LaunchReportAction(
    private val copy: (String) -> Unit,
    private val bridge: ComposeUiBridge,
    private val lines: List<String>,
    private val serial: String,
    private val minLevel: String,
    private val filter: String,
    private val known: String,
    private val source: String,
) {
    suspend operator fun invoke() {
        // The report is built on Dispatchers.IO, and copy and the notice then run back on the
        // caller's context.
        val text = withContext(Dispatchers.IO) {
            bridge.buildReportText(serial, minLevel, filter, known, lines, source)
        }
        copy(text)
        bridge.showNotice("Bug report copied (${lines.size} lines)")
    }
}
