/*
 * Wraps buildReportText as a suspend function, passing every argument through in the same order,
 * so callers can run it inside withContext.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal suspend fun ComposeUiBridge.buildReportTextSuspend(
    serial: String,
    minLevel: String,
    filter: String,
    known: String,
    lines: List<String>,
    source: String,
): String = buildReportText(serial, minLevel, filter, known, lines, source)
