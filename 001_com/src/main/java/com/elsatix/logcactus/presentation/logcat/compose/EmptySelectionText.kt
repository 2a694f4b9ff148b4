package com.elsatix.logcactus.presentation.logcat.compose

/**
 * Supplies an empty selection text.
 */
internal object EmptySelectionText : () -> String {
  override fun invoke(): String = ""
}
