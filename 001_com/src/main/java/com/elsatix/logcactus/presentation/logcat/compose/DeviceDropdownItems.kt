/*
 * Emits one menu entry per device. Each entry sets the shared expanded state to false and then
 * passes its DeviceRef to onSelect. An empty list gets a single placeholder entry instead.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.android.tools.idea.logcat.standalone.core.DeviceRef

internal class DeviceDropdownItems(
    private val items: List<DeviceRef>,
    private val onSelect: (DeviceRef) -> Unit,
    private val expanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        items.forEach { item ->
            val label = deviceLabel(item)
            // Close the dropdown before reporting the selection
            val onClick = remember(onSelect, item) {
                {
                    expanded.value = false
                    onSelect(item)
                }
            }
            MenuEntry(label = label, onClick = onClick)
        }
        // The placeholder entry's click handler does nothing.
        if (items.isEmpty()) {
            MenuEntry("No devices found", {}, false)
        }
    }
}
