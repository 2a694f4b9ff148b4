/*
 * Draws one logcat row as a Compose Row with three parts: a thin bookmark stripe, a level badge
 * that toggles the bookmark when clicked, and the message text. The class holds the row's
 * RenderedLine along with MutableState holders shared with other rows. When invoked as a
 * composable, it reads the search state to choose between highlighted and plain text. When lines
 * don't wrap, it writes the viewport width and the widest text width back into shared state and
 * reads a horizontal offset to shift the text. URL taps are wired only for lines that carry URL
 * annotations, using the layout captured in onTextLayout.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowFold

/** One logcat row: bookmark bar, level badge and the message text. */
internal class LogcatLineContent(
    private val ui: ComposeUiBridge,
    private val line: RenderedLine,
    private val index: Int,
    private val searchMatches: List<SearchMatch>,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchCurrentMatch: MutableState<Int>,
    private val messageViewportPx: MutableState<Int>,
    private val horizontalOffsetPx: MutableState<Int>,
    private val maxContentWidthPx: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Line height is the font size times 1.35, so a font size of 12 gives 16.2sp. The stripe,
        // the badge slot and the text all use this height, which keeps them vertically aligned.
        val lineHeightSp = (ui.logFontSize * 1.35f).sp
        val lineHeightDp = with(LocalDensity.current) { lineHeightSp.toDp() }
        val bookmarked = ui.isBookmarked(line.entry)
        // A bookmarked row gets Accent at 16% alpha across the whole row, while the stripe below
        // uses full-strength Accent.
        val rowMod = if (bookmarked) Modifier.background(Accent.copy(alpha = 0.16f)) else Modifier
        Row(modifier = rowMod, verticalAlignment = Alignment.Top) {
            Box(
                modifier =
                    Modifier
                        .width(3.dp)
                        .height(lineHeightDp)
                        .then(if (bookmarked) Modifier.background(Accent) else Modifier),
            )
            Box(
                modifier = Modifier.height(lineHeightDp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier =
                        Modifier
                            .width(18.dp)
                            .height(16.dp)
                            .then(
                                if (line.fold?.kind ==
                                    RowFold.Kind.DETAIL
                                ) {
                                    Modifier
                                } else {
                                    Modifier
                                        .background(line.badgeBg, RoundedCornerShape(2.dp))
                                        .clickable(onClick = ToggleBookmarkAction(ui, line))
                                },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (line.fold?.kind == RowFold.Kind.DETAIL) "" else LogLevel.fromString(line.level).shortName,
                        color = line.badgeFg,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 11.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            val displayText: AnnotatedString =
                if (searchOpen.value && searchQuery.value.isNotEmpty()) {
                    highlightSearchMatches(
                        line.text,
                        index,
                        searchMatches,
                        searchMatches.getOrNull(searchCurrentMatch.value - 1),
                    )
                } else {
                    line.text
                }
            // Only look for URL annotations when the message could contain a link at all.
            val hasLinks =
                remember(line.id) {
                    line.message.contains("://") &&
                        line.text.getStringAnnotations("URL", 0, line.text.length).isNotEmpty()
                }
            // Holds the latest TextLayoutResult for this row. detectUrlTaps reads it, and it is
            // filled only when hasLinks is true.
            val textLayout = remember(line.id) { mutableStateOf<TextLayoutResult?>(null) }
            val isStackFold = line.fold?.kind == RowFold.Kind.STACK
            val messageBoxMod =
                Modifier
                    .weight(1f)
                    .then(
                        if (ui.wrapLines) {
                            Modifier
                        } else {
                            // In no-wrap mode the message box reports its width as the viewport
                            // and is shifted by horizontalOffsetPx. The lambdas are remembered so
                            // the same instances are reused across recompositions.
                            Modifier
                                .onSizeChanged(remember { { size: IntSize -> messageViewportPx.value = size.width } })
                                .horizontallyShifted(remember { { horizontalOffsetPx.value } })
                        },
                    ).then(if (isStackFold) Modifier.clickable(onClick = ToggleExpandedAction(ui, line)) else Modifier)
            Box(modifier = messageBoxMod) {
                Text(
                    text = displayText,
                    modifier =
                        (
                            if (ui.wrapLines) {
                                Modifier
                            } else {
                                // maxContentWidthPx only ever grows, since each measured text
                                // width is combined with max. If rows measure 400 and then 250,
                                // the value stays 400.
                                Modifier.onSizeChanged(
                                    remember {
                                        { size: IntSize ->
                                            maxContentWidthPx.value = maxOf(maxContentWidthPx.value, size.width)
                                        }
                                    },
                                )
                            }
                        ).then(
                            if (hasLinks) {
                                // Keying pointerInput on line.id restarts the tap detector when
                                // the row shows a different line.
                                Modifier.pointerInput(line.id) { detectUrlTaps(line, textLayout) }
                            } else {
                                Modifier
                            },
                        ),
                    color = line.color,
                    fontSize = ui.logFontSize.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = lineHeightSp,
                    overflow = TextOverflow.Clip,
                    softWrap = ui.wrapLines,
                    maxLines = if (ui.wrapLines) Int.MAX_VALUE else 1,
                    onTextLayout =
                        if (hasLinks) {
                            // Only rows with links store their layout result. All other rows pass
                            // a no-op callback, so their layout never writes state.
                            remember(textLayout) { { result: TextLayoutResult -> textLayout.value = result } }
                        } else {
                            { _: TextLayoutResult -> }
                        },
                    // Center the glyphs vertically within the line height.
                    style =
                        TextStyle(
                            lineHeightStyle =
                                LineHeightStyle(
                                    alignment = LineHeightStyle.Alignment.Center,
                                    trim = LineHeightStyle.Trim.None,
                                ),
                        ),
                )
            }
        }
    }
}
