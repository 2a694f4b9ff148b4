package com.elsatix.logcactus.presentation.logcat.compose

/**
 * Callback that sets the shared visibleOnly flag by writing true to its state.
 */
internal class SetVisibleOnlyTrue(private val visibleOnly: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        visibleOnly.value = true
    }
}
