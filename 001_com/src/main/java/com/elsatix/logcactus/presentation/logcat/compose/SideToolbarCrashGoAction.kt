package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import com.elsatix.logcactus.presentation.logcat.CrashGroup

// Closes the crashes menu, then jumps to the chosen crash.
private fun SideToolbarCrashGoAction(
  crashesExpanded: MutableState<Boolean>,
  onCrashGo: (CrashGroup) -> Unit,
): (CrashGroup) -> Unit = {
  crashesExpanded.value = false
  onCrashGo(it)
}
