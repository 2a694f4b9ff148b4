package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import com.elsatix.logcactus.presentation.logcat.CrashGroup

// Closes the crashes menu, then copies the chosen crash.
private fun SideToolbarCrashCopyAction(
  crashesExpanded: MutableState<Boolean>,
  onCrashCopy: (CrashGroup) -> Unit,
): (CrashGroup) -> Unit = {
  crashesExpanded.value = false
  onCrashCopy(it)
}
