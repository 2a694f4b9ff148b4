// Stand-ins for Jewel's Text, Icon, Divider and GroupHeader, over Compose foundation and material.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icons.IconKey

private val lineColor = Color(0xFFD3D5DB)

@Composable
fun Text(text: String, modifier: Modifier = Modifier, color: Color = JewelTheme.globalColors.text.normal) =
    androidx.compose.material.Text(text, modifier, color = color)

/**
 * The style defaults to material's LocalTextStyle rather than Jewel's theme text style.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material.Text(text, modifier, softWrap = softWrap, maxLines = maxLines, onTextLayout = onTextLayout, style = style)

/** The key's shape in the key's colour. */
@Composable
fun Icon(key: IconKey, contentDescription: String?) =
    Box(Modifier.size(12.dp).background(key.color, key.shape).semantics { contentDescription?.let { this.contentDescription = it } })

/**
 * Always 1 dp thick in one fixed grey, whereas Jewel's Divider takes its thickness and colour from
 * arguments or the theme.
 */
@Composable
fun Divider(orientation: Orientation, modifier: Modifier = Modifier) =
    Box(modifier.then(if (orientation == Orientation.Vertical) Modifier.width(1.dp) else Modifier.height(1.dp)).background(lineColor))

@Composable
fun GroupHeader(text: String) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        androidx.compose.material.Text(text, fontWeight = FontWeight.SemiBold)
        Divider(Orientation.Horizontal, Modifier.weight(1f))
    }
