/*
 * Takes each edit of the query text field, copies it into the local field state and the bridge's
 * query text, then ends forced show-all suggestions.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Stores query edits and resets “show all suggestions” mode. */
internal class QueryChangeHandler(
    private val ui: ComposeUiBridge,
    private val queryField: MutableState<TextFieldValue>,
    private val forceShowAllSuggestions: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {

    override fun invoke(newValue: TextFieldValue) {
        queryField.value = newValue
        ui.query = newValue.text
        // Any edit cancels the Ctrl+Space request, so show-all lasts only until the next change.
        forceShowAllSuggestions.value = false
    }
}
