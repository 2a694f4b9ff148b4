package com.elsatix.logcactus.presentation.logcat.compose

/**
 * True when the UI has no visible rows.
 */
internal class NoVisibleRowsCheck(private val ui: ComposeUiBridge) : () -> Boolean {
    override fun invoke(): Boolean = !ui.hasVisibleRows
}
