/*
 * Draws one logcat row as a Compose row: a bookmark stripe, a level badge and the message text,
 * which may be highlighted for search and wrapped or shifted sideways. The caller passes in
 * mutable states for search and horizontal scrolling. This row reads the search and offset states
 * and writes measured widths back into the viewport and content-width states. Bookmark and link
 * checks come from the bridge and from the line itself. Clicks on the badge, on stack folds and on
 * URL text hand off to bridge-based click factories or to ComposeUiActions.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowFold

internal class LogcatLineRowContent(
    private val bridge: ComposeUiBridge,
    private val line: RenderedLine,
    private val index: Int,
    private val searchMatches: List<SearchMatch>,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchCurrentMatch: MutableState<Int>,
    private val messageViewportPx: MutableState<Int>,
    private val horizontalOffsetPx: MutableState<Int>,
    private val maxContentWidthPx: MutableState<Int>,
) : @Composable () -> Unit {
    /**
     * Recomposes whenever a read state or a bridge value changes. The per-line remembered values
     * are keyed on line.id, so they reset when the row is reused for a different line.
     */
    @Composable
    override fun invoke() {
        // Row height follows the font size. For example, a font size of 12 gives a line height of
        // 16.2 sp. The density conversion turns that into dp, so the stripe and the badge box
        // match one text line.
        val lineHeight = (bridge.logFontSize * 1.35f).sp
        val rowHeight = with(LocalDensity.current) { lineHeight.toDp() }
        val isBookmarked = bridge.isBookmarked(line.entry)
        val fold = line.fold
        // Highlighting applies only while search is open and the query is non-empty. Otherwise the
        // prebuilt annotated text is shown unchanged.
        val baseText = if (
            searchOpen.value &&
            searchQuery.value.isNotEmpty()
        ) {
            // searchCurrentMatch is 1-based here: a value of 3 selects searchMatches[2]. A value
            // of 0, or one past the list, yields null through getOrNull, so no match is marked as
            // current.
            highlightSearchMatches(
                source = line.text,
                messageOffset = index,
                matches = searchMatches,
                currentMatch =
                searchMatches.getOrNull(
                    searchCurrentMatch.value - 1,
                ),
            )
        } else {
            line.text
        }
        // Tap handling is only installed for rows whose text carries URL annotations.
        val linkable = remember(line.id) {
            // The plain substring check is cheap and short-circuits, so the annotation scan over
            // the whole text runs only for messages that contain "://".
            line.message.contains("://") &&
                line.text.getStringAnnotations(
                    "URL",
                    0,
                    line.text.length,
                ).isNotEmpty()
        }
        // Holds the latest text layout so a tap position can be mapped to a character offset.
        // Until the first layout it is null, and taps are ignored.
        val layoutResult = remember(line.id) {
            mutableStateOf<TextLayoutResult?>(null)
        }
        // Only STACK folds make the message area clickable to toggle the fold. DETAIL folds and
        // unfolded rows are not clickable there.
        val foldToggleable = fold?.kind == RowFold.Kind.STACK

        // A bookmarked row gets a 16% alpha accent tint across its full width.
        Row(
            modifier =
            Modifier.then(
                if (isBookmarked) {
                    Modifier.background(
                        Accent.copy(
                            alpha = 0.16f,
                        ),
                    )
                } else {
                    Modifier
                },
            ),
            verticalAlignment = Alignment.Top,
        ) {
            // The 3 dp stripe always takes space, even when blank, so badges and text stay aligned
            // whether or not a row is bookmarked.
            Box(
                modifier =
                Modifier
                    .width(3.dp)
                    .height(rowHeight)
                    .then(
                        if (isBookmarked) {
                            Modifier.background(Accent)
                        } else {
                            Modifier
                        },
                    ),
            )

            // Centers the 18x16 dp badge vertically within one line height, so it lines up with
            // the first text line even when the text wraps.
            Box(
                modifier = Modifier.height(rowHeight),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier =
                    Modifier
                        .width(18.dp)
                        .height(16.dp)
                        .then(
                            if (
                                fold?.kind ==
                                RowFold.Kind.DETAIL
                            ) {
                                Modifier
                            } else {
                                // Non-DETAIL rows get a colored, rounded badge whose click action
                                // is built by badgeClick from the bridge and the line.
                                Modifier
                                    .background(
                                        color = line.badgeBg,
                                        shape =
                                        RoundedCornerShape(
                                            2.dp,
                                        ),
                                    ).clickable(
                                        onClick =
                                        badgeClick(
                                            bridge = bridge,
                                            line = line,
                                        ),
                                    )
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // DETAIL fold rows keep an empty badge of the same size, so their text starts
                    // at the same column as the parent row.
                    Text(
                        text =
                        if (
                            fold?.kind ==
                            RowFold.Kind.DETAIL
                        ) {
                            ""
                        } else {
                            levelLetter(line.level)
                        },
                        color = line.badgeFg,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 11.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }

            Spacer(modifier = Modifier.width(6.dp))

            // weight(1f) gives the message all remaining width. Without wrapping, the box reports
            // its width into messageViewportPx and passes a lambda that reads horizontalOffsetPx
            // to horizontallyShifted.
            Box(
                modifier =
                Modifier
                    .weight(1f)
                    .then(
                        if (bridge.wrapLines) {
                            Modifier
                        } else {
                            horizontallyShifted(
                                Modifier.onSizeChanged(
                                    remember { viewportSizeReporter(messageViewportPx) },
                                ),
                                remember { { horizontalOffsetPx.value } },
                            )
                        },
                    ).then(
                        if (foldToggleable) {
                            // The click action comes from stackFoldClick with the bridge and this
                            // line.
                            Modifier.clickable(
                                onClick = stackFoldClick(bridge, line),
                            )
                        } else {
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Without wrapping, the text is one clipped line whose measured size goes into
                // maxContentWidthPx. The centered, untrimmed line-height style keeps the glyphs in
                // the middle of each lineHeight, matching the badge box height.
                Text(
                    text = baseText,
                    modifier =
                    Modifier
                        .then(
                            if (bridge.wrapLines) {
                                Modifier
                            } else {
                                Modifier.onSizeChanged(
                                    remember { maxContentWidthReporter(maxContentWidthPx) },
                                )
                            },
                        ).then(
                            if (linkable) {
                                // Keying pointerInput on line.id restarts the tap detector when
                                // the row shows a different line.
                                Modifier.pointerInput(
                                    line.id,
                                ) {
                                    // The tap point becomes a character offset, and the first
                                    // annotation found at exactly that offset supplies the string
                                    // passed to openWebsite. A tap outside any annotation does
                                    // nothing.
                                    detectTapGestures { offset ->
                                        layoutResult.value
                                            ?.getOffsetForPosition(
                                                offset,
                                            )
                                            ?.let { textOffset ->
                                                line.text
                                                    .getStringAnnotations(
                                                        start = textOffset,
                                                        end = textOffset,
                                                    ).firstOrNull()
                                                    ?.let {
                                                        ComposeUiActions.openWebsite(
                                                            it.item,
                                                        )
                                                    }
                                            }
                                    }
                                }
                            } else {
                                Modifier
                            },
                        ),
                    color = line.color,
                    fontSize = bridge.logFontSize.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = lineHeight,
                    overflow = TextOverflow.Clip,
                    softWrap = bridge.wrapLines,
                    maxLines = if (bridge.wrapLines) Int.MAX_VALUE else 1,
                    onTextLayout =
                    if (linkable) {
                        // The layout is stored only for linkable rows, since only the tap handler
                        // reads it. Remembering on layoutResult keeps the same callback instance
                        // across recompositions.
                        remember(layoutResult) {
                            { result: TextLayoutResult -> layoutResult.value = result }
                        }
                    } else {
                        {}
                    },
                    style =
                    TextStyle(
                        lineHeightStyle =
                        LineHeightStyle(
                            alignment =
                            LineHeightStyle
                                .Alignment.Center,
                            trim = LineHeightStyle.Trim.None,
                        ),
                    ),
                )
            }
        }
    }
}
