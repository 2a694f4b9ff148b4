/*
 * Packs one suggestion and everything applySuggestion needs into a no-argument callback, so a
 * click handler can apply that suggestion to the query field later.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

/** Applies one suggestion to the query field. */
internal class ApplySuggestionAction(
    private val suggestion: FilterSuggestion,
    private val completionCtx: CompletionContext,
    private val ui: ComposeUiBridge,
    private val queryFieldFocusRequester: FocusRequester,
    private val queryField: MutableState<TextFieldValue>,
) : () -> Unit {

    override fun invoke() {
        // All arguments are captured when the action is built, so invoking it uses the suggestion
        // and context from that moment.
        applySuggestion(completionCtx, ui, queryFieldFocusRequester, queryField, suggestion)
    }
}
