/*
 * Draws a log list straight onto one Canvas and handles selection, scrolling, keys and a context
 * menu for it. LogCanvasList measures font metrics each composition and stores them in a shared
 * CanvasViewState. It wires size, key, pointer, scroll and scrollbar handlers that work on that
 * same state object together with a shared tick counter. drawRow paints one row: the bookmark
 * strip and level badge first, then, clipped to the content area, an optional JSON card, search
 * highlights, selection and the text. The context menu appears whenever the menu state, which is
 * handed to the pointer handler, holds a request.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope

import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.RowDetails

/**
 * Both values are in dp. The card's right edge is at least this far in from the viewport's right
 * side, and the pad sits left of the JSON indent and right of the widest JSON text.
 */
private const val JSON_CARD_RIGHT_MARGIN = 18
private const val JSON_CARD_PAD = 18
private const val MAX_CACHE = 1200
private const val BELOW_SCREEN_LINES = 60
private const val MAX_INDENT = 160
private const val AUTOSCROLL_TICK_MS = 30L

private val SELECTION_COLOR = Color(0x734A78B9)
private val BOOKMARK_TINT = Color(0x294A78B9)
private val BOOKMARK_BAR = Color(0xFF4A78B9)

/**
 * A STACK row counts as bookmarked if any of its hidden entries is bookmarked, so an empty hidden
 * list gives false. Every other kind checks only its own entry.
 */
internal fun bookmarkedItem(item: CanvasItem, ui: ComposeUiBridge): Boolean = if (item.kind == CanvasItem.Kind.STACK) {
    item.hidden.any { ui.isBookmarked(it) }
} else {
    ui.isBookmarked(item.entry)
}

@Composable
fun LogCanvasList(
    ui: ComposeUiBridge,
    hOffset: () -> Int,
    onContentWidth: (Int) -> Unit,
    onViewportWidth: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer(cacheSize = 192)
    val density = LocalDensity.current
    val fontSize = ui.logFontSize
    // The state object survives recomposition, but the metric fields below are overwritten on
    // every composition, so they follow changes in font size and density.
    val state = remember { CanvasViewState() }
    val tick = remember { mutableStateOf(0) }
    // invalidate is reassigned on each composition to a wrapper around the same remembered tick
    // counter. The draw, scroll and scrollbar objects built below also get that counter.
    state.invalidate = remember { TickIncrement(tick) }
    val clipboard = LocalClipboardManager.current
    val focusRequester = remember { FocusRequester() }
    val menu = remember { mutableStateOf<MenuRequest?>(null) }
    val overLink = remember { mutableStateOf(false) }

    // The style is rebuilt only when the font size changes. The line height is 1.35 times the font
    // size, centered and untrimmed, so a 12 sp font gives 16.2 sp lines; lineHeightPx repeats that
    // factor so the draw math matches the style.
    val style = remember(fontSize) {
        TextStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = fontSize.sp,
            lineHeight = (fontSize * 1.35f).sp,
            lineHeightStyle = LineHeightStyle(
                LineHeightStyle.Alignment.Center,
                LineHeightStyle.Trim.None,
            ),
        )
    }
    val badgeStyle = remember {
        TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 11.sp)
    }
    val lineHeightPx = with(density) { (fontSize * 1.35f).sp.toPx() }
    val badgeW = with(density) { 18.dp.toPx() }
    val badgeH = with(density) { 16.dp.toPx() }
    val barW = with(density) { 3.dp.toPx() }
    val gutterPx = with(density) { 27.dp.toPx() }

    // One "W" is measured per style, and its width and height are held to at least 1 px so that a
    // zero-size measurement can't reach the state.
    val sample = remember(style) { measurer.measure("W", style) }
    val charW = sample.size.width.toFloat().coerceAtLeast(1f)
    // average glyph advance over a run of 40 characters, reported to the bridge in sp
    val charSpW = remember(style) { measurer.measure("W".repeat(40), style).size.width / 40f }
    val estLineH = sample.size.height.toFloat().coerceAtLeast(1f)
    state.charW = charW
    state.dp = density.density
    // The averaged advance is converted from px back to sp before it is handed to the bridge.
    ui.canvasCharSp = with(density) { charSpW.toSp() }.value
    state.estLineH = estLineH
    state.gutter = gutterPx

    val scrollRequest = ui.canvasScrollRequest
    // The effect is keyed on the request, so a new request cancels the effect still running for
    // the old one and starts a fresh one.
    LaunchedEffect(scrollRequest) { LogCanvasScrollRequestEffect(scrollRequest, state, ui, tick)(this) }

    Box(modifier.fillMaxSize()) {
        val resolvedIcon = if (overLink.value) PointerIcon.Hand else PointerIcon.Text
        // focusRequester comes before focusable so the pointer handler can move focus here, and
        // the key handler then receives keys while the canvas has focus.
        val mod = Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged(LogCanvasViewportWidthChange(state, onViewportWidth, gutterPx, tick))
            .semantics(mergeDescendants = false) { LogCanvasSemanticsDescription(ui)(this) }
            .pointerHoverIcon(resolvedIcon)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(LogCanvasKeyHandler(state, ui, clipboard))
            .pointerInput(Unit) {
                // The scope gives the handler a place to launch coroutines that end when pointer
                // input is cancelled.
                coroutineScope {
                    val handler = LogCanvasPointerHandler(state, ui, hOffset, focusRequester, overLink, menu, tick, this)
                    awaitPointerEventScope { with(handler) { handle() } }
                }
            }
        // The delta is passed on to scrollByDelta, and its result is returned as the consumed
        // amount.
        val scrollableState = rememberScrollableState { delta ->
            scrollByDelta(state, ui, tick, delta)
        }

        // Only the canvas is scrollable; the scrollbar beside it drives the same state through its
        // adapter.
        Canvas(
            modifier = mod.scrollable(scrollableState, Orientation.Vertical),
            onDraw = LogCanvasDraw(
                ui, gutterPx,
                fontSize, state, onContentWidth,
                tick, lineHeightPx, measurer, style, hOffset, badgeStyle, badgeW, badgeH, barW,
            ),
        )

        // The adapter and its helpers are created once per state and bridge pair, and they share
        // the tick counter with the draw code.
        val adapter = remember(state, ui) {
            CanvasScrollbarAdapter(state, ui, RowHeightEstimator(state, ui), TickReader(tick), TickIncrement(tick))
        }
        VerticalScrollbar(adapter = adapter, modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())

        // context menu opened at the click point
        menu.value?.let { req ->
            val item = req.item
            val entry = item.entry
            val itemText = MenuTextProvider(state, item, ui)
            val dismiss = remember { CloseMenuAction(menu) }
            val bookmarked = bookmarkedItem(item, ui)
            // Stack, head and detail rows can always toggle. A plain entry is expandable only when
            // RowDetails finds an expansion in its message.
            val expandable = item.kind != CanvasItem.Kind.ENTRY || RowDetails.expansion(entry.message) != null
            val expandLabel: String? = when (item.kind) {
                CanvasItem.Kind.STACK -> if (item.expanded) "Collapse Stack Frames" else "Expand Stack Frames"
                CanvasItem.Kind.HEAD, CanvasItem.Kind.DETAIL -> "Collapse JSON / Intent / URL"
                // A null label means the menu gets no expand item for this entry.
                CanvasItem.Kind.ENTRY -> if (expandable) "Expand JSON / Intent / URL" else null
            }
            DropdownMenu(
                expanded = true,
                onDismissRequest = dismiss,
                // the offset is measured from the anchor's bottom edge, so y is shifted up by the viewport height
                offset = with(density) {
                    DpOffset(
                        req.x.toDp(),
                        (req.y - state.viewportH).toDp(),
                    )
                },
            ) {
                CanvasMenu(
                    item, bookmarked, expandLabel, dismiss, state,
                    ui, itemText, clipboard, entry,
                )
            }
        }
    }
}

/**
 * Paints one row whose top edge is at top, using a layout the caller has already measured. hShift
 * is the horizontal scroll in px and jsonRight is the right edge of the widest JSON text. Within
 * the clip the paint order puts the card, matches and selection beneath the glyphs.
 */
internal fun DrawScope.drawRow(
    item: CanvasItem,
    layout: TextLayoutResult,
    top: Float,
    height: Float,
    ui: ComposeUiBridge,
    measurer: TextMeasurer,
    badgeStyle: TextStyle,
    badgeW: Float,
    badgeH: Float,
    barW: Float,
    gutterPx: Float,
    lineHeightPx: Float,
    hShift: Float,
    selection: IntRange? = null,
    bookmarked: Boolean = false,
    matches: List<SearchMatch>? = null,
    currentMatch: SearchMatch? = null,
    jsonRight: Float = 0f,
) {
    val entry = item.entry
    val lc = ui.levelColors(entry.level)
    // bookmark tint + leading accent bar — spans the full width (incl. gutter) so it reads
    // as a strip, not a single word
    if (bookmarked) {
        drawRect(BOOKMARK_TINT, Offset(0f, top), Size(size.width, height))
        drawRect(BOOKMARK_BAR, Offset(0f, top), Size(barW, height))
    }
    // level gutter badge: filled rounded square with a single letter, color per level;
    // DETAIL rows skip the badge
    if (item.kind != CanvasItem.Kind.DETAIL) {
        // The badge is centered on the first line's height, not the row's, so a wrapped row keeps
        // it beside its first line. With a 21.6 px line and a 16 px badge, its top is 2.8 px below
        // the row top.
        val by = top + (lineHeightPx - badgeH) / 2f
        val cr = 2.dp.toPx()
        drawRoundRect(
            color = lc.badgeBg,
            topLeft = Offset(barW, by),
            size = Size(badgeW, badgeH),
            cornerRadius = CornerRadius(cr, cr),
        )
        // The letter is measured with the badge style on every draw, and it is centered inside the
        // square using its measured size.
        val glyph = measurer.measure(letterOf(entry.level), badgeStyle)
        drawText(
            glyph,
            color = lc.badgeFg,
            topLeft = Offset(barW + (badgeW - glyph.size.width) / 2f, by + (badgeH - glyph.size.height) / 2f),
        )
    }
    // text clipped to the content area so horizontal scroll (negative offset) can't paint into
    // the gutter. Search-match highlights draw inside the clip, translated by the same
    // gutter-hShift offsets the text takes, so a horizontally-shifted row keeps them on the glyphs
    clipRect(left = gutterPx, top = 0f, right = size.width, bottom = size.height) {
        if (item.kind == CanvasItem.Kind.DETAIL && item.json) {
            drawJsonCard(item, layout, top, height, lc.message, ui.isDarkTheme(), gutterPx - hShift, jsonRight)
        }
        if (matches != null) {
            val len = layout.layoutInput.text.length
            translate(gutterPx - hShift, top) {
                for (m in matches) {
                    // Match offsets are clamped to the laid-out text. With 10 characters, a match
                    // at 8..14 draws 8..10, and one at 12..15 becomes empty and is skipped.
                    val s = m.start.coerceIn(0, len)
                    val e = m.end.coerceIn(0, len)
                    if (e > s) {
                        // The current match gets its own color, found by comparing each match to
                        // currentMatch with ==.
                        drawPath(layout.getPathForRange(s, e), if (m == currentMatch) searchCurrentMatchBg else searchMatchBg)
                    }
                }
            }
        }
        // selection band under the glyphs
        if (selection != null && !selection.isEmpty()) {
            translate(gutterPx - hShift, top) {
                // The range is inclusive, so last + 1 gives the exclusive end getPathForRange
                // expects; unlike the matches it is not clamped.
                drawPath(layout.getPathForRange(selection.first, selection.last + 1), SELECTION_COLOR)
            }
        }
        drawText(layout, color = lc.message, topLeft = Offset(gutterPx - hShift, top))
    }
}

// rounded background card behind a JSON detail row, reaching at least to the right margin of the
// viewport. First/last rows of a card get the rounded top/bottom corners; rows that open a block
// also get a fold box (minus when open, plus when collapsed).
private fun DrawScope.drawJsonCard(
    item: CanvasItem,
    layout: TextLayoutResult,
    top: Float,
    height: Float,
    levelColor: Color,
    dark: Boolean,
    textX: Float,
    jsonRight: Float,
) {
    val pad = JSON_CARD_PAD.dp.toPx()
    val r = 5.dp.toPx()
    // indent is the number of leading layout characters that are not part of item.line. For "
    // {" laid out against the line "{", it is 4, and the card starts one pad left of that
    // character.
    val indent = (layout.layoutInput.text.length - item.line.length).coerceAtLeast(0)
    val left = textX + layout.getHorizontalPosition(indent, true) - pad
    // The card reaches the viewport margin, or past it when the JSON text is wider.
    val right = maxOf(size.width - JSON_CARD_RIGHT_MARGIN.dp.toPx(), jsonRight + pad)
    // A card with zero or negative width is not drawn.
    if (right <= left) return
    // Rows that are not first or last stretch the rounded rect one radius past their edges, and
    // the row clip below cuts those corners off. Stacked rows therefore join into one card that is
    // rounded only at its ends.
    val y0 = if (item.first) top else top - r
    val y1 = if (item.last) top + height else top + height + r
    val card = Path().apply { addRoundRect(RoundRect(left, y0, right, y1, CornerRadius(r, r))) }
    clipRect(0f, top, size.width, top + height) {
        clipPath(card) {
            drawRect(
                if (dark) Color(0x0DFFFFFF) else Color(0x0A000000),
                Offset(left, y0),
                Size(right - left, y1 - y0),
            )
            // A 3 dp strip in the row's level color marks the card's left edge.
            drawRect(levelColor.copy(alpha = 0.85f), Offset(left, y0), Size(3.dp.toPx(), y1 - y0))
        }
    }
    // The fold box is drawn only for a row that opens a block, meaning its close index lies after
    // its own non-negative line index.
    if (item.closeIndex > item.lineIndex && item.lineIndex >= 0) {
        val box = 9.dp.toPx()
        val bx = left + 6.dp.toPx()
        // The box is centered on the first visual line of the layout.
        val lineTop = top + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f
        val by = lineTop - box / 2f
        val st = 1.dp.toPx()
        val bc = Color(if (dark) 0xFF8B94A3 else 0xFF6C7280)
        drawRect(bc, Offset(bx, by), Size(box, box), style = Stroke(st))
        val arm = 2.5f.dp.toPx()
        drawLine(bc, Offset(bx + arm, by + box / 2f), Offset(bx + box - arm, by + box / 2f), strokeWidth = st)
        // The minus is always drawn; adding the vertical stroke when collapsed turns it into a
        // plus.
        if (item.collapsed) drawLine(bc, Offset(bx + box / 2f, by + arm), Offset(bx + box / 2f, by + box - arm), strokeWidth = st)
    }
}

/**
 * Any level string not listed, including an empty one, gets "V".
 */
internal fun letterOf(level: String): String = when (level) {
    "INFO" -> "I"
    "WARN" -> "W"
    "DEBUG" -> "D"
    "ERROR" -> "E"
    "ASSERT" -> "A"
    else -> "V"
}

internal fun wrapNow(ui: ComposeUiBridge): Boolean = ui.wrapLines
