package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One menu row: [label], an optional [shortcut] hint; [destructive] rows are red. */
@Composable
internal fun MenuEntry(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    shortcut: String? = null,
    destructive: Boolean = false,
) {
    DropdownMenuItem(onClick = onClick, enabled = enabled) {
        Text(
            label,
            color = when {
                !enabled -> TextMuted
                destructive -> FILTER_ERROR_COLOR
                else -> TextMain
            },
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        if (shortcut != null) {
            Spacer(Modifier.width(16.dp))
            Text(shortcut, color = TextMuted, fontSize = 11.sp)
        }
    }
}

@Composable
internal fun MenuColumn(width: Dp, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.width(width), content = content)
}

@Composable
internal fun MenuSection(title: String) {
    Text(title, color = TextMuted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}

/** Closes the menu held open by [expanded], then runs [action]. */
internal fun close(expanded: MutableState<Boolean>, action: () -> Unit): () -> Unit = {
    expanded.value = false
    action()
}

/** A small text toggle of the search bar; [active] shows it pressed. */
@Composable
internal fun SearchToggleButton(label: String, active: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.size(30.dp, 24.dp), contentPadding = PaddingValues(0.dp)) {
        Text(label, color = if (active) Accent else TextMuted, fontSize = InputTextSize)
    }
}

@Composable
internal fun SmallButton(
    icon: Painter,
    onClick: () -> Unit,
    tint: Color = TextMuted,
    contentDescription: String? = null,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.size(22.dp).semantics { contentDescription?.let { this.contentDescription = it } },
        contentPadding = PaddingValues(0.dp),
    ) { SmallButtonContent(icon, tint)(this) }
}
