/*
 * Closed set of user commands that the session controller's onAction turns into state changes,
 * saved preferences and a re-render.
 */
package com.android.tools.idea.logcat.standalone.core

sealed interface LogcatAction {
    data class ApplyFilter(
        val level: String,
        val configuredFilterName: String,
        val query: String,
        val isRegex: Boolean,
        val isCaseSensitive: Boolean,
    ) : LogcatAction

    data class SetBufferSize(val bytes: Long) : LogcatAction

    class ClearLogs : LogcatAction
}
