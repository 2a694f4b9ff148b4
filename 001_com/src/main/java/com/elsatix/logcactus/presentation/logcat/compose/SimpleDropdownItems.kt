/*
 * Emits one MenuEntry for each item, in list order, with its text from label. Every entry shares
 * the same expanded state and onSelect through its own SimpleDropdownItemClick, and an empty list
 * emits nothing.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SimpleDropdownItems(
    private val items: List<Any?>,
    private val label: (Any?) -> String,
    private val onSelect: (Any?) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        for (it in items) {
            MenuEntry(label(it), SimpleDropdownItemClick(onSelect, it, expanded))
        }
    }
}
