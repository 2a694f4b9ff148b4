/*
 * Function object that sets the shared crashesExpanded state to false, then passes the chosen
 * crash group to the go callback.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import com.elsatix.logcactus.presentation.logcat.CrashGroup

internal class CrashGoAction(
    private val onCrashGo: (CrashGroup) -> Unit,
    private val crashesExpanded: MutableState<Boolean>,
) : (CrashGroup) -> Unit {
    override fun invoke(group: CrashGroup) {
        crashesExpanded.value = false
        onCrashGo(group)
    }
}
