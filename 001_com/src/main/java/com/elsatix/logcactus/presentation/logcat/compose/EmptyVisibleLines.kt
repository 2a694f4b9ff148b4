package com.elsatix.logcactus.presentation.logcat.compose

/**
 * Supplies an empty list of visible lines.
 */
internal object EmptyVisibleLines : () -> List<String> {
  override fun invoke(): List<String> = emptyList()
}
