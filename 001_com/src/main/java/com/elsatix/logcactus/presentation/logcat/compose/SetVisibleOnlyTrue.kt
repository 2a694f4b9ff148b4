package com.elsatix.logcactus.presentation.logcat.compose

internal class SetVisibleOnlyTrue(private val visibleOnlyDelegate: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        visibleOnlyDelegate.value = true
    }
}
