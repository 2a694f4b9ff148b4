/*
 * Binds one rendered line to the bridge's bookmark toggle, giving a no-argument callback for that
 * line.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal class ToggleBookmarkAction(
    private val ui: ComposeUiBridge,
    private val line: RenderedLine,
) : () -> Unit {
    override fun invoke() {
        ui.toggleBookmark(line)
    }
}
