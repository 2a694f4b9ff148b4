/*
 * Renders the log view's body: a vertically scrollable list of rows, plus a popup menu at a
 * computed offset while the menu state is non-null. All row, selection, menu and fold state
 * arrives as shared MutableState holders and is passed down, so a change made by the rows or the
 * menu items recomposes this panel. The content width is computed once here and handed to every
 * row with one shared horizontal ScrollState.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import com.elsatix.logcactus.plugin.LogcatSession
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Body of the log view: the vertically scrollable rows and, while one is
 * open, the context menu at the click point.
 */
@Composable
private fun BoxWithConstraintsScope.logcatPanelContent(
    session: LogcatSession, density: Density, listState: androidx.compose.foundation.lazy.LazyListState,
    charW: Float, longest: Int, hScroll: ScrollState, layouts: HashMap<Int, TextLayoutResult>,
    gutterPx: Float,
    geometry: State<SelectionGeometry?>,
    palette: Palette, wrapSp: Float, scope: CoroutineScope, lineH: Float, mono: TextStyle, focus: FocusRequester,
    rows: androidx.compose.runtime.MutableState<List<Row>>,
    sel: androidx.compose.runtime.MutableState<Int?>,
    menu: androidx.compose.runtime.MutableState<MenuState?>,
    collapsedJson: androidx.compose.runtime.MutableState<Set<Int>>,
    toggled: androidx.compose.runtime.MutableState<Set<Int>>,
) {
    // Soft-wrap fits the frame; otherwise the body is at least as wide as
    // the widest row plus 70 extra columns, and h-scrolls as a unit.
    val contentWidth = if (session.softWrap) maxWidth
        else maxOf(maxWidth, with(density) { (charW * (longest + 70)).toDp() })

    // One vertically-scrollable container hosting the lazy column.
    VerticallyScrollableContainer(scrollState = listState) {
        // The body width passed here follows the rule above. For example, with charW 8 px, longest
        // 100 and density 2, the result is 8 × 170 = 1360 px, or 680 dp, and it is used only if it
        // exceeds maxWidth.
        logcatRows(
            hScroll, contentWidth, listState, layouts, gutterPx, geometry, session, palette, wrapSp,
            scope, charW, lineH, mono, focus, rows, sel, menu, collapsedJson, toggled,
        )
    }

    // Context menu anchored at the click point.
    menu.value?.let { m ->
        Box(Modifier.offset { menuOffset(m, this) }) {
            // The menu receives the same rows, sel, listState and toggled holders, so its items
            // can act on them. Dismissal is delegated to menuDismiss together with the request
            // value.
            PopupMenu(
                onDismissRequest = { menuDismiss(menu, it) },
                horizontalAlignment = Alignment.Start,
            ) { menuItems(m, rows, menu, sel, session, palette, wrapSp, scope, listState, toggled, this) }
        }
    }
}

/**
 * Returns only the text of row i as displayAt builds it for the current session, palette and wrap
 * width.
 */
private fun selectionTextAt(
    session: LogcatSession, palette: Palette, wrapSp: Float,
    rows: androidx.compose.runtime.MutableState<List<Row>>, i: Int,
): String = displayAt(session, palette, wrapSp, rows, i).text
