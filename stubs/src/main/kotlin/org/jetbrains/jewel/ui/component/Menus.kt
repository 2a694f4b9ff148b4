// Stand-ins for Jewel's menus and popups: MenuScope (selectableItem, separator), PopupMenu and
// Dropdown as material DropdownMenus, PopupContainer as a focusable Compose Popup.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.ui.Orientation

/** Collects a menu's items; each item is told what to do after its click (a Dropdown closes). */
class MenuScope internal constructor() {
    internal val items = ArrayList<@Composable (afterClick: () -> Unit) -> Unit>()

    fun selectableItem(selected: Boolean = false, onClick: () -> Unit, content: @Composable () -> Unit) {
        items += { afterClick ->
            DropdownMenuItem(onClick = { onClick(); afterClick() }) {
                Text(if (selected) "✓" else "", Modifier.width(16.dp))
                content()
            }
        }
    }
}

fun MenuScope.separator() {
    items += { Divider(Orientation.Horizontal, Modifier.padding(vertical = 4.dp)) }
}

/**
 * horizontalAlignment is ignored and the menu is always expanded, so whatever onDismissRequest
 * returns, the caller has to stop composing PopupMenu to close it; items get an empty afterClick,
 * so a click leaves the menu open.
 */
@Composable
fun PopupMenu(onDismissRequest: (InputMode) -> Boolean, horizontalAlignment: Alignment.Horizontal, content: MenuScope.() -> Unit) {
    val mode = LocalInputModeManager.current.inputMode
    val menu = MenuScope().apply(content)
    DropdownMenu(expanded = true, onDismissRequest = { onDismissRequest(mode) }) { menu.items.forEach { it {} } }
}

@Composable
fun Dropdown(menuContent: MenuScope.() -> Unit, content: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.border(1.dp, Color(0xFFC9CCD6), RoundedCornerShape(4.dp)).clickable { open = true }.padding(6.dp, 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
            Text(" ▾")
        }
        if (open) {
            val menu = MenuScope().apply(menuContent)
            DropdownMenu(expanded = true, onDismissRequest = { open = false }) { menu.items.forEach { it { open = false } } }
        }
    }
}

/**
 * horizontalAlignment is ignored here; the popup takes Compose's default placement.
 */
@Composable
fun PopupContainer(
    onDismissRequest: () -> Unit,
    horizontalAlignment: Alignment.Horizontal,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = Popup(onDismissRequest = onDismissRequest, properties = PopupProperties(focusable = true)) {
    Surface(modifier, elevation = 6.dp, shape = RoundedCornerShape(6.dp)) { content() }
}
