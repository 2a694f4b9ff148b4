/*
 * A no-argument callback that expands help by setting the shared expanded flag to true.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class OpenHelpAction(private val helpExpanded: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        helpExpanded.value = true
    }
}
