/*
 * Holds an anchor and focus that may be in either order. The start and end getters reorder them by
 * row, then offset, and rangeIn uses them to give each row its highlighted character range.
 */
package com.elsatix.logcactus.plugin.ui

/**
 * Line-based text selection: an anchor (aRow, aOff) and a focus (fRow, fOff),
 * each a row index plus a character offset into that row.
 */
class Selection(
    val aRow: Int,
    val aOff: Int,
    val fRow: Int,
    val fOff: Int,
) {
    /**
     * Equal positions count as forward, so an empty selection has start equal to anchor.
     */
    private val forward: Boolean = aRow < fRow || (aRow == fRow && aOff <= fOff)
    val startRow get() = if (forward) aRow else fRow
    val startOff get() = if (forward) aOff else fOff
    val endRow get() = if (forward) fRow else aRow
    val endOff get() = if (forward) fOff else aOff
    val isEmpty get() = aRow == fRow && aOff == fOff

    /** Highlight range for row [row] of [len] chars, or null if nothing in it
     *  is selected. Empty rows strictly between start and end get an empty range. */
    fun rangeIn(row: Int, len: Int): IntRange? {
        if (row < startRow || row > endRow) return null
        // Offsets are clamped to the row length, so an offset past the end selects up to the end.
        val s = if (row == startRow) startOff.coerceIn(0, len) else 0
        val e = if (row == endRow) endOff.coerceIn(0, len) else len
        // For a selection from (2,5) to (4,3), row 3 of length 10 gives 0 until 10. Row 2 of
        // length 3 clamps to 3..3, and being the start row it gets null.
        return if (s < e) s until e
        else if (startRow != endRow && row in startRow + 1 until endRow) 0 until 0  // empty fully-selected line
        else null
    }
}
