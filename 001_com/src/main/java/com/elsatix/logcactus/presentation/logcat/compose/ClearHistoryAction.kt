package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

// Clear-history click handler — clears history and collapses the history panel.
private class ClearHistoryAction(
    private val ui: ComposeUiBridge,
    private val historyExpanded: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    ui.clearHistory()
      historyExpanded.value = false
  }
}
