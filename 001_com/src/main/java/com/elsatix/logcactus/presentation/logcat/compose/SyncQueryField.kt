/*
 * Copies the bridge query into the text field only when their texts differ.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun syncQueryField(ui: ComposeUiBridge, queryField: MutableState<TextFieldValue>) {
    // On a mismatch the caret goes to the end. For example, the query "tag:x" puts it at 5.
    if (queryField.value.text != ui.query) {
        queryField.value = TextFieldValue(ui.query, selection = TextRange(ui.query.length))
    }
}
