/*
 * Runs the endless pointer loop for the log canvas. Hover and exit events keep overLinkState in
 * sync with whether a link is under the pointer. A secondary press opens a row menu. A primary
 * press either toggles a bookmark in the gutter, toggles a JSON fold, or starts a selection. For
 * single clicks it then follows the drag, and on release without movement it opens the pressed
 * link or expands a stack row.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

import com.elsatix.logcactus.presentation.logcat.CanvasItem

import java.awt.event.MouseEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

/**
 * Pointer handling for the log canvas: link hover, context menu, bookmarks,
 * JSON folds, selection and drag.
 */
internal class LogCanvasPointerHandler(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
    private val hOffset: () -> Int,
    private val focusRequester: FocusRequester,
    private val overLinkState: MutableState<Boolean>,
    private val menuState: MutableState<MenuRequest?>,
    private val tickState: MutableState<Int>,
    private val scope: CoroutineScope,
) {
    /** Pointer/selection/menu/link/bookmark/fold handling on an AwaitPointerEventScope. */
    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth", "LongMethod")
    @OptIn(ExperimentalComposeUiApi::class)
    suspend fun AwaitPointerEventScope.handle() {
        // Never returns by itself; it ends only when the pointer-input coroutine is cancelled.
        while (true) {
            val ev = awaitPointerEvent()
            when {
                ev.type == PointerEventType.Move || ev.type == PointerEventType.Enter -> {
                    val over = state.linkAt(
                        ev.changes.first().position.x, ev.changes.first().position.y, state.gutter,
                        if (wrapNow(ui)) 0f else hOffset().toFloat(),
                    ) != null
                    // Writes the state only when the hover result changes, so plain movement over
                    // text causes no extra state writes.
                    if (over != overLinkState.value) overLinkState.value = over
                }
                ev.type == PointerEventType.Exit -> if (overLinkState.value) overLinkState.value = false
                ev.type == PointerEventType.Press -> {
                    val down = ev.changes.first()
                    focusRequester.requestFocus()
                    when {
                        // Either the buttons held or the button that changed counts, so a right
                        // press opens the menu for the row under it. A press on no row does
                        // nothing.
                        ev.buttons.isSecondaryPressed || ev.button == PointerButton.Secondary ->
                            state.rowAt(down.position.y)
                                ?.let { menuState.value = MenuRequest(it.item, down.position.x, down.position.y) }
                        ev.buttons.isPrimaryPressed || ev.button == PointerButton.Primary -> {
                            if (down.position.x < state.gutter) { // gutter: bookmark cell
                                // A gutter press below the last row skips to the next event.
                                val row = state.rowAt(down.position.y) ?: continue
                                state.bookmarkTextOf(row.item, ui)?.let { ui.toggleBookmarkEntry(row.item.entry, it) }
                            } else {
                                // Takes the click count from the AWT event when there is one;
                                // otherwise it is treated as a single click.
                                val clicks = (ev.nativeEvent as? MouseEvent)?.clickCount ?: 1
                                val xShift = if (wrapNow(ui)) 0f else hOffset().toFloat()
                                val foldPath = state.foldBoxAt(
                                    down.position.x, down.position.y, state.gutter, xShift,
                                )
                                if (foldPath != null) {
                                    // A click on a JSON fold box toggles that fold; no drag/link.
                                    ui.toggleJsonFold(foldPath)
                                    tickState.value++ // bumps the redraw tick
                                    continue
                                }
                                state.pointerX = down.position.x; state.pointerY = down.position.y
                                // Passes the click count so multi-clicks can select differently
                                // from single presses.
                                state.press(down.position.x, down.position.y, clicks, state.gutter, xShift, ui)
                                // Links are only considered for single clicks.
                                val linkUrl = if (clicks == 1)
                                    state.linkAt(down.position.x, down.position.y, state.gutter, xShift)
                                else null
                                val moved = Ref.BooleanRef()
                                // Row item under a single press; a stack row is expanded on release without movement.
                                val pressedItem = if (clicks == 1) state.rowAt(down.position.y)?.item else null
                                // Only single presses follow a drag; multi-clicks end after press.
                                if (clicks <= 1) {
                                    val auto = Ref.ObjectRef<Job?>()
                                    val dragHandler = LogCanvasDragHandler(
                                        down, moved, state, ui, hOffset, auto, scope,
                                    )
                                    // Suspends until the pointer is released, calling the handler
                                    // for each move.
                                    drag(down.id, dragHandler)
                                    // Stops edge auto-scroll if the drag started it.
                                    auto.element?.cancel()
                                    // The link takes precedence over stack expansion; both require
                                    // that the pointer stayed within 4 px.
                                    if (!moved.element && linkUrl != null) ui.linkOpener(linkUrl)
                                    else if (!moved.element && pressedItem?.kind == CanvasItem.Kind.STACK) ui.toggleCanvasExpanded(pressedItem)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
