/*
 * Decides, for each key event on the query field, whether to consume it and which shared state to
 * change. Only KeyDown events trigger actions: Ctrl+Space forces all suggestions, the arrows cycle
 * the selected index, Enter applies the selected suggestion or, with no popup, applies filters,
 * and Escape dismisses the popup. Returning true keeps the event from the text field; false lets
 * it through.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Keyboard shortcuts for the query field and suggestion popup.
 */
internal class SuggestionKeyHandler(
    private val showSuggestions: Boolean,
    private val suggestions: List<FilterSuggestion>,
    private val ui: ComposeUiBridge,
    private val forceShowAllSuggestions: MutableState<Boolean>,
    private val selectedSuggestionIndex: MutableState<Int>,
    private val completionCtx: CompletionContext,
    private val queryFieldFocusRequester: FocusRequester,
    private val queryField: MutableState<TextFieldValue>,
    private val suggestionsDismissed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // The space typed with Ctrl+Space belongs to the shortcut, not to the query.
        if (keyEvent.type != KeyEventType.KeyDown) return keyEvent.isCtrlPressed && keyEvent.utf16CodePoint == ' '.code
        return when {
            keyEvent.isCtrlPressed && keyEvent.key == Key.Spacebar -> {
                forceShowAllSuggestions.value = true
                true
            }
            keyEvent.key == Key.DirectionDown && showSuggestions -> {
                // Wraps around: with 4 suggestions, index 3 becomes (3+1)%4 = 0. A non-empty list
                // is needed whenever showSuggestions is true, since size 0 would divide by zero.
                selectedSuggestionIndex.value = (selectedSuggestionIndex.value + 1) % suggestions.size
                true
            }
            keyEvent.key == Key.DirectionUp && showSuggestions -> {
                // Adding size before the modulo keeps the result non-negative: with 4 suggestions,
                // index 0 gives (0-1+4)%4 = 3.
                selectedSuggestionIndex.value = (selectedSuggestionIndex.value - 1 + suggestions.size) % suggestions.size
                true
            }
            // This branch comes before plain Enter, so Enter applies a suggestion while the popup
            // shows and only applies filters otherwise.
            keyEvent.key == Key.Enter && showSuggestions -> {
                applySuggestion(
                    completionCtx,
                    ui,
                    queryFieldFocusRequester,
                    queryField,
                    suggestions[selectedSuggestionIndex.value],
                )
                true
            }
            keyEvent.key == Key.Enter -> {
                ui.applyFilters(true)
                true
            }
            keyEvent.key == Key.Escape && showSuggestions -> {
                suggestionsDismissed.value = true
                true
            }
            else -> false
        }
    }
}
