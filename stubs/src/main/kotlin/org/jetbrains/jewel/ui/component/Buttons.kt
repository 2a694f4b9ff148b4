// Stand-ins for Jewel's IconActionButton, ToggleableIconActionButton, OutlinedButton and CheckboxRow.
// An icon button shows its key's shape over the key's word, and its tooltip on hover.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Checkbox
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.ui.icons.IconKey

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun IconButtonBox(key: IconKey, contentDescription: String?, enabled: Boolean, action: Modifier, tooltip: @Composable () -> Unit) =
    TooltipArea(tooltip = { Surface(elevation = 4.dp, shape = RoundedCornerShape(4.dp)) { Box(Modifier.padding(6.dp)) { tooltip() } } }) {
        Column(
            action.alpha(if (enabled) 1f else 0.4f).padding(3.dp)
                .semantics { contentDescription?.let { this.contentDescription = it } },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(10.dp).background(key.color, key.shape))
            androidx.compose.material.Text(key.word, fontSize = 9.sp, color = key.color)
        }
    }

@Composable
fun IconActionButton(
    key: IconKey,
    contentDescription: String?,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tooltip: @Composable () -> Unit,
) = IconButtonBox(key, contentDescription, enabled, Modifier.clickable(enabled, onClick = onClick), tooltip)

/**
 * Always enabled, since this stub takes no enabled parameter, unlike Jewel's button.
 */
@Composable
fun ToggleableIconActionButton(
    key: IconKey,
    contentDescription: String?,
    value: Boolean,
    onValueChange: (Boolean) -> Unit,
    tooltip: @Composable () -> Unit,
) = IconButtonBox(
    key, contentDescription, true,
    Modifier.background(if (value) Color(0xFFDFE1E5) else Color.Transparent, RoundedCornerShape(3.dp))
        .toggleable(value, onValueChange = onValueChange),
    tooltip,
)

@Composable
fun OutlinedButton(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) =
    androidx.compose.material.OutlinedButton(onClick, enabled = enabled) { content() }

@Composable
fun CheckboxRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    Row(Modifier.toggleable(checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange = null)
        Text(text)
    }
