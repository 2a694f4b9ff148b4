/*
 * Renders one row of the lazy log list as a callable composable object. It builds the row's
 * display text with displayAt, lays the current selection over it as a translucent
 * accent background, and tints bookmarked rows. JSON detail rows get a prefix painted behind them
 * by a remembered drawer. Stack rows and expandable JSON entries show a chevron in the gutter.
 * Each text layout is written into the shared layouts map under its index, and that map, the rows
 * state and the selection state are all owned by the caller.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.elsatix.logcactus.plugin.LogcatSession

import java.util.HashMap

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * One row of the log list: a fixed gutter holding the fold chevron or the
 * bookmark mark, and the row text with the selection background. JSON detail
 * rows additionally draw their prefix behind the text.
 */
internal class LogcatPanelItem(
    private val items: List<Row>,
    private val session: LogcatSession,
    private val palette: Palette,
    private val charW: Float,
    private val lineH: Float,
    private val wrapSp: Float,
    private val rows: MutableState<List<Row>>,
    private val sel: MutableState<Selection?>,
    private val layouts: HashMap<Int, TextLayoutResult>,
    private val mono: TextStyle,
) {
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        val base = displayAt(session, palette, wrapSp, rows, index)
        // rangeIn receives the row's text length, so the span is in this row's character offsets.
        // When it is null, the text is shown unstyled.
        val span = sel.value?.rangeIn(index, base.length)
        val ann =
            when {
                span == null -> base
                // An empty span is left unstyled only when the selection starts and ends on the
                // same row. An empty span inside a multi-row selection falls through to the else
                // branch.
                span.isEmpty() && sel.value?.startRow == sel.value?.endRow -> base
                else ->
                    AnnotatedString.Builder(base).apply {
                        // The span is inclusive, so the end offset is last + 1. For example, span
                        // 3..7 styles characters 3 through 7 with an end of 8.
                        addStyle(SpanStyle(background = palette.accent.copy(alpha = 0.35f)), span.first, span.last + 1)
                    }.toAnnotatedString()
            }
        // Detail rows are excluded, so only a non-detail row of a bookmarked entry gets the tint
        // and the gutter icon.
        val bookmarked = session.bookmarks.contains(row.entry) && row !is Row.Detail
        val rowMod =
            Modifier
                .fillMaxWidth()
                .background(if (bookmarked) palette.accent.copy(alpha = 0.12f) else Color.Transparent)
                .then(
                    if (row is Row.Detail && row.json) {
                        // The bar colour comes from the level's badge background. getValue throws
                        // if the palette has no entry for that level.
                        val bar = palette.levels.getValue(LogLevel.fromString(row.entry.level)).badgeBg
                        val keyChars = jsonPrefixLength(row.entry, session)
                        Modifier.drawBehind(
                            remember(row, bar, palette, charW, lineH, keyChars) {
                                JsonCardDrawer(row, bar, palette, charW, lineH, keyChars)
                            },
                        )
                    } else {
                        Modifier
                    },
                )
        // Stack rows and entries with expandable JSON show a fold chevron in the gutter.
        val expandable = row is Row.Stack || (row is Row.Entry && row.expandableJson)
        Row(
            modifier =
                rowMod.padding(
                    start = PAD,
                    // JSON detail rows get a wider right inset.
                    end = if (row is Row.Detail && row.json) 18.dp else PAD,
                ),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(GUTTER).padding(top = 3.dp), contentAlignment = Alignment.TopCenter) {
                when {
                    expandable -> {
                        // The expandable flag holds only for Stack or Entry rows, so the cast to
                        // Row.Entry runs only when the row is not a Stack.
                        val toggled = (row as? Row.Stack)?.expanded ?: (row as Row.Entry).jsonExpanded
                        Icon(
                            key = if (toggled) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
                            contentDescription = if (toggled) "Collapse" else "Expand",
                        )
                    }
                    // When expandable is checked first, a chevron wins over the bookmark mark on a
                    // row that is both.
                    bookmarked -> Icon(key = AllIconsKeys.Nodes.Bookmark, contentDescription = "Bookmark")
                }
            }
            // Keeps the latest text layout of this row for coordinate lookups.
            val onLayout =
                remember(layouts, index) {
                    { tl: TextLayoutResult -> layouts[index] = tl }
                }
            // Without soft wrap, the text is clipped to a single line. The weight(1f) lets it fill
            // the width left after the gutter.
            Text(
                text = ann,
                softWrap = session.softWrap,
                maxLines = if (session.softWrap) Int.MAX_VALUE else 1,
                onTextLayout = onLayout,
                style = mono,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
