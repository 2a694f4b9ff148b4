/*
 * Menu action that closes the menu, then asks the bridge to toggle this item's expanded state.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

internal class ToggleExpandAndClose(private val close: () -> Unit, private val ui: ComposeUiBridge, private val item: CanvasItem) : () -> Unit {
  override fun invoke() { close(); ui.toggleCanvasExpanded(item) }
}
