package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.elsatix.logcactus.presentation.logcat.CanvasItem

internal class LogCanvasDraw(
  private val ui: ComposeUiBridge,
  private val gutterPx: Float,
  private val fontSize: Int,
  private val state: CanvasViewState,
  private val onContentWidth: (Int) -> Unit,
  private val tickState: MutableState<Int>,
  private val lineHeightPx: Float,
  private val measurer: TextMeasurer,
  private val style: TextStyle,
  private val hOffset: () -> Int,
  private val badgeStyle: TextStyle,
  private val badgeW: Float,
  private val badgeH: Float,
  private val barW: Float
) : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    // Read the tick so the canvas redraws whenever it changes.
    tickState.value
    val visible = ui.canvasItems
    val wrap = ui.wrapLines
    val textW = (scope.size.width - gutterPx).coerceAtLeast(1f)
    val sig = ui.canvasSignature() + "|" + wrap + "|" + fontSize + "|" + textW.toInt()
    if (sig != state.signature) {
      state.signature = sig; state.formatted.clear(); state.heights.clear(); state.clearSelection(false); state.maxContentW = 0
    }
    // Hard caps so the caches can't grow without bound.
    if (state.formatted.size > 1200) { state.formatted.clear() }
    if (state.heights.size  > 4800) { state.heights.clear() }

    if (ui.follow) state.offset = 0f
    else if (visible !== state.lastRows) state.restoreAnchor(visible, RowHeightEstimator(state, ui))
    state.syncRows(visible)

    val wrapConstraints = if (wrap) Constraints(maxWidth = textW.toInt().coerceAtLeast(1)) else Constraints()

    // Wrapped JSON rows are measured with a narrower wrap width than other rows.
    val jsonInset = with(scope) { (2.dp * 9f).toPx() }
    val jsonWrapConstraints = if (wrap)
      Constraints(maxWidth = (textW - jsonInset).toInt().coerceAtLeast(1))
    else wrapConstraints

    state.rects.clear()
    val highlight = ui.canvasSearchHighlight
    var observedTop = -1
    var anchorItem: CanvasItem? = null
    var anchorTop = 0f

    val sel = state.selectionSpan(visible)   // active drag range, or null
    var y = scope.size.height + state.offset   // start at the bottom, scrolled UP by `offset`
    var i = visible.lastIndex
    var widest = state.maxContentW
    // Clip rows to the viewport.
    scope.clipRect(0f, 0f, scope.size.width, scope.size.height, ClipOp.Intersect) {
      while (i >= 0 && y > 0f) {
        val item = visible[i]
        // Rows far below the viewport aren't measured: their height is the cached value or an estimate.
        val farBelow = y > scope.size.height + lineHeightPx * 60f
        val h: Float
        if (farBelow) {
          h = state.heights[item] ?: state.estimate(item, ui)
        } else {
          val text = state.textAt(visible, i, ui)
          val layout = measurer.measure(
            text = text, style = style, overflow = TextOverflow.Clip,
            softWrap = wrap, maxLines = if (wrap) Int.MAX_VALUE else 1,
            // JSON rows use their own constraints (narrower when wrapping).
            constraints = if (item.json) jsonWrapConstraints else wrapConstraints
          )
          h = layout.size.height.toFloat()
          state.heights[item] = h
          if (!wrap && layout.size.width > widest) widest = layout.size.width
          val rowTop = y - h
          if (rowTop < scope.size.height) {          // on-screen: paint + record the hit rect
            // Horizontal scrolling applies to unwrapped rows only.
            val dx = if (wrap) 0f else hOffset().toFloat()
            state.rects.add(RowRect(i, item, rowTop, h, layout))
            // Remember the topmost visible row as the scroll anchor.
            if (rowTop >= -1f || observedTop < 0) {
              observedTop = i; anchorItem = item; anchorTop = rowTop
            }
            scope.drawRow(
              item, layout, rowTop, h, ui, measurer, badgeStyle, badgeW, badgeH, barW,
              gutterPx, lineHeightPx, dx, (sel?.rangeFor(i, layout.layoutInput.text.length)), bookmarkedItem(item, ui),
              highlight?.byRow?.get(i), highlight?.current,
              // Unwrapped rows fill up to the widest measured text; wrapped rows need no overflow fill.
              if (wrap) 0f else gutterPx - dx + widest
            )
          }
        }
        y -= h; i--
      }
    }

    if (observedTop >= 0) { ui.canvasTopIndex = observedTop; ui.canvasBottomIndex = state.rects.first().index }
    // Hand the side panels suppliers that they evaluate on demand.
    ui.canvasSelectionText = SelectionTextSupplier(state, ui)
    ui.canvasVisibleLines  = VisibleLinesSupplier(state, ui)

    state.anchorItem = anchorItem
    state.anchorTop  = anchorTop
    state.lastRows   = visible
    if (visible.isEmpty()) widest = 0
    if (widest != state.maxContentW) { state.maxContentW = widest; onContentWidth(widest) }   // report the new content width
  }
}
