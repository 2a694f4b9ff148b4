/*
 * Sets the shared history-expanded flag to false when invoked, closing the history panel.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class CollapseHistoryAction(
    private val historyExpanded: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
      historyExpanded.value = false
  }
}
