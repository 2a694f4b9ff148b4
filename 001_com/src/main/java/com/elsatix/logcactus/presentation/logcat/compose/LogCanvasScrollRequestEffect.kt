/*
 * Runs a pending scroll request once. It scrolls the view state to the target using per-row
 * estimates, turns follow mode off, clears the request and bumps the tick counter so its readers
 * see a change.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class LogCanvasScrollRequestEffect(
    private val scrollRequest: ComposeUiBridge.CanvasScroll?,
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
    private val tickState: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (scrollRequest != null) {
            state.scrollToRequest(scrollRequest, ui.canvasItems) { i -> state.estimate(i, ui) }
            ui.follow = false
            ui.canvasScrollRequest = null
            tickState.value++
        }
    }
}
