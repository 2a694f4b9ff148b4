package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable

/**
 * Wraps another context menu representation so the menu's content is excluded from any
 * surrounding text selection.
 */
internal class NoSelectionContextMenuRepresentation(
  private val delegate: ContextMenuRepresentation,
) : ContextMenuRepresentation {
  @Composable
  override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
    DisableSelection { delegate.Representation(state, items) }
  }
}
