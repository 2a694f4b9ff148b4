package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Clears the query field and applies the empty filters. */
internal class ClearQueryAction(
    private val ui: ComposeUiBridge,
    private val queryField: MutableState<TextFieldValue>,
) : () -> Unit {

    override fun invoke() {
        queryField.value = TextFieldValue("")
        ui.query = ""
        ui.applyFilters(false)
    }
}
