/*
 * Handles a click on one dropdown entry by closing the menu, then passing that entry's item to
 * onSelect.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class SimpleDropdownItemClick(
    private val onSelect: (Any?) -> Unit,
    private val item: Any?,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { expanded.value = false; onSelect(item) }
}
