/*
 * Splices a chosen filter suggestion into the query text, updates both the local field state and
 * the bridge's query, and returns focus to the query field.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Replaces the range [completionCtx] covers with the suggestion and puts the caret after it. */
internal fun applySuggestion(
    completionCtx: CompletionContext,
    ui: ComposeUiBridge,
    queryFieldFocusRequester: FocusRequester,
    queryField: MutableState<TextFieldValue>,
    suggestion: FilterSuggestion,
) {
    val text = queryField.value.text
    val start = completionCtx.replaceStart.coerceIn(0, text.length)
    // end is coerced to be at least start, so substring cannot throw when the context is stale
    // against the current text. For example, "tag:fo" with range 4..6 and insert "foo " gives
    // "tag:foo " with the caret at 8.
    val end = completionCtx.replaceEnd.coerceIn(start, text.length)
    val newText = text.substring(0, start) + suggestion.insert + text.substring(end)
    queryField.value = TextFieldValue(newText, selection = TextRange(start + suggestion.insert.length))
    ui.query = newText
    // requestFocus throws when the requester is not attached to a node, so the failure is
    // swallowed here.
    runCatching { queryFieldFocusRequester.requestFocus() }
}
