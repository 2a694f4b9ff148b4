package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ScrollbarAdapter

/**
 * A horizontal scrollbar adapter whose range comes from caller-supplied widths.
 *
 * The caller supplies the full-content width and the current viewport width, whose difference is
 * the scroll range; it does not depend on what happens to be on screen.
 */
internal class StableHorizontalScrollbarAdapter(
  private val offset: () -> Int,
  private val setOffset: (Int) -> Unit,
  /** Width of the widest row, i.e. the full horizontal content extent, in px. */
  private val maxContentWidth: () -> Int,
  /** Width of the viewport the content is cropped to, in px. */
  private val viewportWidth: () -> Int,
) : ScrollbarAdapter {
  override val scrollOffset: Float
    get() = offset().toFloat()

  override suspend fun scrollTo(containerSize: Int, scrollOffset: Float) {
    setOffset(scrollOffset.toInt().coerceIn(0, maxScrollOffset(containerSize).toInt()))
  }

  override fun maxScrollOffset(containerSize: Int): Float =
    (maxContentWidth() - viewportWidth()).coerceAtLeast(0).toFloat()
}
