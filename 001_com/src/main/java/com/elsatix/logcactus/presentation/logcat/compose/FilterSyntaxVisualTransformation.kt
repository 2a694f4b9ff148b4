package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration

/**
 * Styles a filter query: each valid token (from [tokenizeFilterQuery]) in the FILTER_TOKEN_FG
 * color on FILTER_TOKEN_BG, except where [selection] covers it, and invalid tokens in the error
 * color with an underline. Offset-preserving, purely visual — the stored query text is
 * untouched.
 */
internal class FilterSyntaxVisualTransformation(
  private val selection: TextRange = TextRange.Zero,
) : VisualTransformation {
  override fun filter(text: AnnotatedString): TransformedText {
    val styled =
      buildAnnotatedString {
        append(text)
        for (token in tokenizeFilterQuery(text.text)) {
          val start = token.range.first
          val end = token.range.last + 1
          if (token.valid) {
            addStyle(SpanStyle(color = FILTER_TOKEN_FG), start, end)
            if (selection.collapsed) {
              addStyle(SpanStyle(background = FILTER_TOKEN_BG), start, end)
            } else {
              // the selected part of a token gets no token background
              if (start < selection.min) {
                addStyle(
                  SpanStyle(background = FILTER_TOKEN_BG),
                  start,
                  minOf(end, selection.min),
                )
              }
              if (end > selection.max) {
                addStyle(
                  SpanStyle(background = FILTER_TOKEN_BG),
                  maxOf(start, selection.max),
                  end,
                )
              }
            }
          } else {
            addStyle(
              SpanStyle(
                color = FILTER_ERROR_COLOR,
                textDecoration = TextDecoration.Underline,
              ),
              start,
              end,
            )
          }
        }
      }
    // Styling only, so offsets map one to one.
    return TransformedText(styled, OffsetMapping.Identity)
  }
}
