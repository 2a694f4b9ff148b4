/*
 * Renders a popup that edits a ViewOptions object in place. Every control reads its current value
 * from options and, when clicked, calls the matching apply method at once, so there is no confirm
 * or cancel step. Click handlers are wrapped in remember keyed on options, so the same lambda
 * instances are reused while the options object stays the same. The width steppers sit under their
 * column checkboxes and are disabled while that column is hidden.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elsatix.logcactus.plugin.ViewOptions

import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text

// Values offered for the "keep last N lines" buffer.
private val BUFFER_SIZES = listOf(10_000, 20_000, 50_000, 100_000, 200_000)

/** The configure popup: sectioned, live-applying toggles plus quick view presets. */
@Composable
fun ConfigurePopup(options: ViewOptions, onDismiss: () -> Unit) {
    // The container is anchored at the start edge with a fixed 380dp width. It calls onDismiss
    // when it is closed from outside, and nothing here closes it after a change.
    PopupContainer(onDismiss, Alignment.Start, modifier = Modifier.width(380.dp)) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Quick view presets.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("View")
                // Each preset passes a single flag to applyPreset: true for Compact and false for
                // Default.
                OutlinedButton(onClick = remember(options) { { options.applyPreset(true) } }) { Text("Compact") }
                OutlinedButton(onClick = remember(options) { { options.applyPreset(false) } }) { Text("Default") }
            }

            GroupHeader("Timestamp")
            CheckboxRow("Show timestamp", options.showTimestamp, remember(options) { { v -> options.applyShowTimestamp(v) } })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Format")
                // The explicit type argument makes the remembered block a MenuScope extension,
                // which is what lets selectableItem resolve inside it.
                val formatMenu: MenuScope.() -> Unit = remember<MenuScope.() -> Unit>(options) {
                    {
                        // The first string of each pair is the key stored in
                        // options.timestampFormat, and the second is the label shown for it.
                        listOf("TIME" to "Time", "DATE_TIME" to "Date and time", "EPOCH" to "Epoch (ms)").forEach { (key, label) ->
                            selectableItem(
                                selected = options.timestampFormat == key,
                                onClick = { options.applyTimestampFormat(key) },
                            ) { Text(label) }
                        }
                    }
                }
                Dropdown(menuContent = formatMenu) {
                    // This when maps a stored key back to its label. Any key other than DATE_TIME
                    // or EPOCH is shown as Time, which matches the menu's first choice.
                    Text(when (options.timestampFormat) {
                        "DATE_TIME" -> "Date and time"
                        "EPOCH" -> "Epoch (ms)"
                        else -> "Time"
                    })
                }
            }

            GroupHeader("Columns")
            CheckboxRow("Process ID", options.showPid, remember(options) { { v -> options.applyShowPid(v) } })
            CheckboxRow("Tag", options.showTag, remember(options) { { v -> options.applyShowTag(v) } })
            // When showTag is false, the stepper still shows the stored width but both of its
            // buttons are disabled.
            Stepper("Tag width", options.tagWidth, enabled = options.showTag, remember(options) { { w: Int -> options.applyTagWidth(w) } })
            CheckboxRow("Hide repeated tags", options.hideRepeatedTags, remember(options) { { v -> options.applyHideRepeatedTags(v) } })
            CheckboxRow("Application ID", options.showPackage, remember(options) { { v -> options.applyShowPackage(v) } })
            Stepper("Application ID width", options.packageWidth, enabled = options.showPackage, remember(options) { { w: Int -> options.applyPackageWidth(w) } })
            CheckboxRow("Level", options.showLevel, remember(options) { { v -> options.applyShowLevel(v) } })

            GroupHeader("Messages")
            CheckboxRow("Soft-wrap long lines", options.softWrap, remember(options) { { v -> options.applySoftWrap(v) } })
            CheckboxRow("Fold stack traces", options.foldStacks, remember(options) { { v -> options.applyFoldStacks(v) } })
            CheckboxRow("Auto-expand JSON and Intent", options.autoExpandJson, remember(options) { { v -> options.applyAutoExpandJson(v) } })
            CheckboxRow("Auto-expand long URLs (one parameter per line)", options.autoExpandUrls, remember(options) { { v -> options.applyAutoExpandUrls(v) } })

            GroupHeader("Buffer")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Keep last")
                val bufferMenu: MenuScope.() -> Unit = remember<MenuScope.() -> Unit>(options) {
                    {
                        // An item is marked selected only when bufferLines equals it exactly. If
                        // the stored value is not in BUFFER_SIZES, no item is marked, but the
                        // header still shows that value.
                        BUFFER_SIZES.forEach { size ->
                            selectableItem(
                                selected = options.bufferLines == size,
                                onClick = { options.applyBufferLines(size) },
                            ) { Text("%,d lines".format(size)) }
                        }
                    }
                }
                // The %,d pattern inserts grouping separators for the default locale. In an
                // English locale, 50000 is shown as "50,000 lines".
                Dropdown(menuContent = bufferMenu) { Text("%,d lines".format(options.bufferLines)) }
            }
        }
    }
}

/** A label with `[−]` value `[+]` steppers, indented to nest under a master checkbox. */
@Composable
private fun Stepper(label: String, value: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.padding(start = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label)
        // The remember key includes value so that each click sends a number based on the value
        // currently shown. For example, with a width of 20 on screen, this button sends 19.
        // Without value as a key, a later click would reuse the lambda that captured the old value
        // and send 19 again.
        OutlinedButton(onClick = remember(onChange, value) { { onChange(value - 1) } }, enabled = enabled) { Text("−") }
        Text("$value")
        OutlinedButton(onClick = remember(onChange, value) { { onChange(value + 1) } }, enabled = enabled) { Text("+") }
    }
}
