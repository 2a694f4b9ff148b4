package com.elsatix.logcactus.presentation.logcat.compose

/** Toggles the "mine" pin. */
internal class TogglePinAction(private val ui: ComposeUiBridge) : () -> Unit {
    override fun invoke() = ui.toggleMinePin()
}
