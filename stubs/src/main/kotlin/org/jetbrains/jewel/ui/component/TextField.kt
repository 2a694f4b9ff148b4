// Stand-in for Jewel's TextField: a one-line BasicTextField over a TextFieldState, framed, with the
// placeholder shown, dimmed, while it is empty.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * The frame stays the same grey when the field has focus, unlike Jewel's field, which outlines
 * focus.
 */
@Composable
fun TextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    outputTransformation: OutputTransformation? = null,
    placeholder: @Composable () -> Unit = {},
) = BasicTextField(
    state,
    modifier.border(1.dp, Color(0xFFC9CCD6), RoundedCornerShape(4.dp)).padding(6.dp, 4.dp),
    textStyle = JewelTheme.editorTextStyle,
    lineLimits = TextFieldLineLimits.SingleLine,
    outputTransformation = outputTransformation,
    decorator = { inner -> Box { if (state.text.isEmpty()) Box(Modifier.alpha(0.5f)) { placeholder() }; inner() } },
)
