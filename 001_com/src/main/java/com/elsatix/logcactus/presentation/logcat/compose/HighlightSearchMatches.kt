/*
 * Adds background spans for one row's search matches on top of the row's existing styles.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** Marks the search matches of row [rowIndex] in [text]; [current] gets the stronger colour. */
internal fun highlightSearchMatches(
    text: AnnotatedString,
    rowIndex: Int,
    matches: List<SearchMatch>,
    current: SearchMatch?,
): AnnotatedString {
    val rowMatches = matches.filter { it.rowIndex == rowIndex }
    // Rows without matches get their original text back unchanged.
    if (rowMatches.isEmpty()) return text
    return buildAnnotatedString {
        append(text)
        for (m in rowMatches) {
            // Offsets are clamped to the text length, so a match computed against longer text
            // cannot go out of range. Spans that end up empty are skipped.
            val start = m.start.coerceIn(0, text.length)
            val end = m.end.coerceIn(0, text.length)
            if (end > start) {
                // The current match is found by equality, so only the match equal to current gets
                // the stronger colour.
                addStyle(SpanStyle(background = if (m == current) searchCurrentMatchBg else searchMatchBg), start, end)
            }
        }
    }
}
