/*
 * Draws the completion dropdown rows for the current suggestion list. The dropdown row whose index
 * equals selectedSuggestionIndex is tinted. Each row's pointer-enter handler writes its own index
 * to that state, so the highlight moves under the mouse. A click builds an ApplySuggestionAction
 * from the completion context, UI bridge, focus requester and query field state. The row layout
 * depends on the completion kind. App suggestions get an icon slot, a label and an id column.
 * Every other kind shows the insert text, followed by the hint when there is one.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Builds one suggestion row per entry. Click applies the suggestion;
// hover updates the selected index.
internal class SuggestionsDropdownContent(
    private val completionCtx: CompletionContext,
    private val suggestions: List<FilterSuggestion>,
    private val selectedSuggestionIndex: MutableState<Int>,
    private val ui: ComposeUiBridge,
    private val queryFieldFocusRequester: FocusRequester,
    private val queryField: MutableState<TextFieldValue>
) {
  /**
   * Reads selectedSuggestionIndex.value during composition, so a write from a hover handler
   * recomposes this content and moves the tint to the new row.
   */
  @OptIn(ExperimentalComposeUiApi::class)
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // Detect "app picker" by completionCtx.kind so the icon + label + id column layout is chosen.
    val isAppPicker = completionCtx.kind == CompletionKind.APP
    // An empty suggestion list emits no rows. The loop index serves both as the highlight
    // comparison value and as the value the hover handler stores.
    suggestions.forEachIndexed { index, suggestion ->
      val color =
          if (index == selectedSuggestionIndex.value)
              // Only the matching row gets an 18% alpha Accent tint. For example, with the
              // selection at 2, only the third row is tinted and all others stay transparent.
              Accent.copy(alpha = 0.18f)
          else Color.Transparent
      // Hover handler remembered per index.
      val onHover = remember(index) { SuggestionHoverHandler(index, selectedSuggestionIndex) }
      // Row body + background/clickable/pointer for one suggestion. When isAppPicker, lays out
      // optional APP icon + label + package id columns; otherwise simple insert + hint flow.
      Row(
          Modifier.fillMaxWidth()
              .height(24.dp)
              .background(color)
              .clickable(
                  onClick =
                      ApplySuggestionAction(
                          suggestion,
                          completionCtx,
                          ui,
                          queryFieldFocusRequester,
                          queryField,
                      ),
              )
              .onPointerEvent(PointerEventType.Enter, onEvent = onHover)
              .padding(horizontal = 8.dp),
          verticalAlignment = Alignment.CenterVertically) {
            if (isAppPicker) {
              // icon (optional) + label + package id column layout used for APP
              val painter = rememberFileIconPainter(suggestion.iconFile)
              // Reserve the 18dp icon slot whether or not the icon loaded, so label/id columns
              // don't jump left when one row lacks an icon. Fallback square is drawn
              // when no icon painter is available.
              Box(
                  Modifier.width(18.dp).height(18.dp),
                  contentAlignment = Alignment.Center) {
                    // A null painter falls back to a 14dp rounded square in FieldStroke, centred
                    // in the same 18dp slot, so rows with and without icons keep equal widths.
                    if (painter != null) {
                      Image(
                          painter = painter,
                          contentDescription = null,
                          modifier = Modifier.width(18.dp).height(18.dp))
                    } else {
                      Box(
                          Modifier.width(14.dp)
                              .height(14.dp)
                              .background(FieldStroke, RoundedCornerShape(3.dp)))
                    }
                  }
              Spacer(Modifier.width(8.dp))
              // In app rows the hint is the label. weight(1f) gives it all width not taken by the
              // icon, the spacers and the 150dp id column, and long labels are cut with an
              // ellipsis.
              Text(
                  suggestion.hint,
                  Modifier.weight(1f),
                  color = TextMain,
                  fontSize = InputTextSize,
                  maxLines = 1,
                  softWrap = false,
                  overflow = TextOverflow.Ellipsis,
              )
              Spacer(Modifier.width(8.dp))
              // trimEnd removes trailing whitespace only from the displayed id. The click action
              // still receives the untrimmed suggestion. The fixed 150dp width keeps ids aligned
              // across rows.
              Text(
                  suggestion.insert.trimEnd(),
                  Modifier.width(150.dp),
                  color = TextMuted,
                  fontSize = InputTextSize,
                  fontFamily = FontFamily.Monospace,
                  maxLines = 1,
                  softWrap = false,
                  overflow = TextOverflow.Ellipsis,
              )
            } else {
              // weight(1f, fill = false) lets long insert text shrink and ellipsize, while short
              // text keeps its natural width, so the hint sits directly after it.
              Text(
                  suggestion.insert.trimEnd(),
                  Modifier.weight(1f, fill = false),
                  color = Accent,
                  fontSize = InputTextSize,
                  fontFamily = FontFamily.Monospace,
                  maxLines = 1,
                  softWrap = false,
                  overflow = TextOverflow.Ellipsis,
              )
              // A blank or whitespace-only hint skips both the 16dp spacer and the hint text, so
              // the row shows only the insert.
              if (suggestion.hint.isNotBlank()) {
                  Spacer(Modifier.width(16.dp))
                  Text(
                      suggestion.hint,
                      color = TextMuted,
                      fontSize = InputTextSize,
                      maxLines = 1,
                      softWrap = false,
                      overflow = TextOverflow.Ellipsis,
                  )
              }
            }
          }
    }
  }
}
