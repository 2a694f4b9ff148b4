/*
 * A predicate that is true when the bridge reports no visible rows, read inside a snapshotFlow.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class LogcatComposeNoVisibleRows(private val ui: ComposeUiBridge) : () -> Boolean {
    override fun invoke(): Boolean = !ui.hasVisibleRows
}
