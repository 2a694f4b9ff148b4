package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine

private class ToggleExpandedAction(
    private val ui: ComposeUiBridge,
    private val line: RenderedLine
) : () -> Unit {

    override fun invoke() = ui.toggleExpanded(line)
}
