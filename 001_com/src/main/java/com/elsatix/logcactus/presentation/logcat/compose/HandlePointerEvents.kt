/*
 * Runs an endless loop over the canvas's pointer events. Move and Enter refresh the over-link flag
 * from a hit test, and Exit clears it. Every press takes focus. A secondary press opens the row
 * menu. A primary press toggles a bookmark in the gutter or a JSON fold on its box, or else goes
 * to state.press. A single click is then followed until release. On release without movement it
 * opens a link or toggles a stack row.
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.abs

@OptIn(ExperimentalComposeUiApi::class)
internal suspend fun AwaitPointerEventScope.handlePointerEvents(
    state: CanvasViewState,
    ui: ComposeUiBridge,
    hOffset: () -> Int,
    focusRequester: FocusRequester,
    overLink: MutableState<Boolean>,
    menu: MutableState<MenuRequest?>,
    tick: MutableState<Int>,
    scope: CoroutineScope,
) {
    // Never breaks on its own; it ends only when awaitPointerEvent throws because the
    // pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Move || event.type == PointerEventType.Enter) {
            // Track whether the pointer is over a link.
            val p = event.changes.first().position
            // The shift given to the hit test is 0 when wrapNow is true and hOffset otherwise, the
            // same rule used for presses and drags below.
            val over = state.linkAt(p.x, p.y, state.gutter, if (wrapNow(ui)) 0f else hOffset().toFloat()) != null
            if (over != overLink.value) overLink.value = over
            continue
        }
        if (event.type == PointerEventType.Exit) {
            if (overLink.value) overLink.value = false
            continue
        }
        if (event.type == PointerEventType.Press) {
            val down = event.changes.first()
            // Focus is requested on every press, including the menu, gutter and fold cases that
            // return early.
            focusRequester.requestFocus()
            // Right-click row menu.
            if (event.buttons.isSecondaryPressed || event.button == PointerButton.Secondary) {
                // The menu opens only when a row lies under the pointer; the request carries that
                // row's item and the press coordinates.
                state.rowAt(down.position.y)?.let { menu.value = MenuRequest(it.item, down.position.x, down.position.y) }
                continue
            }
            // Presses of any other button stop here.
            if (!(event.buttons.isPrimaryPressed || event.button == PointerButton.Primary)) continue

            // Click the gutter dot to toggle a bookmark for that entry.
            if (down.position.x < state.gutter) {
                state.rowAt(down.position.y)?.let {
                    state.bookmarkTextOf(it.item, ui)?.let { line -> ui.toggleBookmarkEntry(it.item.entry, line) }
                }
                continue
            }
            // The click count comes from the AWT MouseEvent when the native event is one;
            // otherwise the press counts as a single click.
            val clicks = (event.nativeEvent as? MouseEvent)?.clickCount ?: 1
            // Horizontal scroll (hOffset) only applies with wrap off.
            val wrap = wrapNow(ui)
            val hOff = if (wrap) 0f else hOffset().toFloat()

            // JSON body gutter toggle.
            val foldItem = state.foldBoxAt(down.position.x, down.position.y, state.gutter, hOff)
            // A fold hit toggles the fold and bumps tick, and the press ends there without a call
            // to press or any drag.
            if (foldItem != null) {
                ui.toggleJsonFold(foldItem); tick.value++
                continue
            }

            // Record the press position.
            state.pointerX = down.position.x; state.pointerY = down.position.y
            state.press(down.position.x, down.position.y, clicks, state.gutter, hOff, ui)

            // A completed single click opens a link or toggles a folded-stack header.
            val hitLinkUrl = if (clicks == 1) state.linkAt(down.position.x, down.position.y, state.gutter, hOff) else null
            // Becomes true once the pointer moves more than 3 px on either axis from the press,
            // e.g. x 100 to 104; x 100 to 103 leaves it false. Once set, it stays set for the
            // gesture.
            val moved = Ref.BooleanRef()
            val pressOnItem = if (clicks == 1) state.rowAt(down.position.y)?.item else null
            // Double and triple clicks reach press but skip drag tracking, link opening and the
            // stack toggle.
            if (clicks > 1) continue
            // Auto-scroll job for this gesture only.
            val autoJob = Ref.ObjectRef<Job?>()
            // Returns when this pointer is released or the gesture is cancelled; each change is
            // consumed and updates the shared pointer position before dragTo.
            drag(down.id) { change ->
                change.consume()
                state.pointerX = change.position.x; state.pointerY = change.position.y
                if (!moved.element && (abs(change.position.x - down.position.x) > 3f || abs(change.position.y - down.position.y) > 3f)) moved.element = true
                val shift = if (wrapNow(ui)) 0f else hOffset().toFloat()
                state.dragTo(state.gutter, shift, ui)
                // Keep extending while the pointer is held outside the canvas.
                if (!state.contains(state.pointerX, state.pointerY) && autoJob.element?.isActive != true) {
                    autoJob.element = scope.launch {
                        while (isActive && !state.contains(state.pointerX, state.pointerY)) {
                            state.dragTo(
                                state.gutter,
                                if (wrapNow(ui)) 0f else hOffset().toFloat(), ui
                            )
                            // Calls dragTo about every 50 ms, even with no new pointer events,
                            // until the pointer is back inside or release cancels the job.
                            delay(50)
                        }
                    }
                }
            }
            // Drag ended (release): stop the auto-scroll loop.
            autoJob.element?.cancel()
            // A link wins: if a stack row has a link under the press, the link opens and the row
            // is not toggled.
            when {
                // Open a link.
                !moved.element && hitLinkUrl != null -> ui.linkOpener(hitLinkUrl)
                // A completed single click on a folded-stack title toggles its expand/collapse.
                !moved.element && pressOnItem?.kind == CanvasItem.Kind.STACK ->
                    ui.toggleCanvasExpanded(pressOnItem)
            }
        }
    }
}
