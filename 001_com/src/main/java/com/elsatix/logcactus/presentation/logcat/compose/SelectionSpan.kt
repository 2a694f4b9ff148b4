package com.elsatix.logcactus.presentation.logcat.compose

/** A selection running from ([startRow], [startOffset]) to ([endRow], [endOffset]). */
internal class SelectionSpan(
  val startRow: Int,
  val startOffset: Int,
  val endRow: Int,
  val endOffset: Int,
) {
  /** The character range of [row] inside this selection for a row of [textLength] chars, or null
   * when the row lies outside it. A row with nothing selected gets an empty range. */
  fun rangeFor(row: Int, textLength: Int): IntRange? {
    if (row !in startRow..endRow) return null
    val from = if (row == startRow) startOffset else 0
    val to = if (row == endRow) endOffset else textLength
    val start = from.coerceIn(0, textLength)
    val end = to.coerceIn(0, textLength)
    return if (end > start) start until end else IntRange.EMPTY
  }
}
