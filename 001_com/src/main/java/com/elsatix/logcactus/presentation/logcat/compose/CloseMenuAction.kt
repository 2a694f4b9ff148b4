package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

/**
 * Shared close action for every context-menu entry: dismisses the open menu.
 */
internal class CloseMenuAction(
  private val menu: MutableState<MenuRequest?>,
) : () -> Unit {
  override fun invoke() { 
      menu.value = null 
  }
}
