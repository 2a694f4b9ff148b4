package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal class EndSelectionOnPointer(
    private val ui: ComposeUiBridge,
) : Function2<AwaitPointerEventScope, PointerEvent, Unit> {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        ui.endSelection()
    }
}
