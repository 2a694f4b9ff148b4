/*
 * Renders the body of the query-history dropdown: favorites first, then the other history entries,
 * each as a row with a favorite toggle, the query text, a capped match count and a remove button.
 * Choosing a row closes the menu through the shared flag, fills the shared text field and notifies
 * the bridge. A Clear history item follows only when the history is nonempty.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class LogcatHistoryMenuContent(private val ui: ComposeUiBridge,
                                        private val historyExpanded: MutableState<Boolean>,
                                        private val queryField: MutableState<TextFieldValue>) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Favorite queries are listed first, separated from the remaining history by a divider.
        val favoritesFirst: List<String> = ui.favoriteQueries.toList()
        // Drops favorites, so a query that is both favorited and in history appears once, in the
        // favorites section.
        val rest: List<String> = ui.queryHistory.filterNot { ui.favoriteQueries.contains(it) }
        favoritesFirst.forEach { q -> historyRow(ui, historyExpanded, queryField, q) }
        // The divider appears only when both sections have rows, so favorites with no other
        // history get none.
        if (favoritesFirst.isNotEmpty() && rest.isNotEmpty()) {
            Divider(color = FieldStroke)
        }
        rest.forEach { q -> historyRow(ui, historyExpanded, queryField, q) }
        // This depends on the history list alone, so favorites by themselves do not make this item
        // appear.
        if (ui.queryHistory.isNotEmpty()) {
            Divider(color = FieldStroke)
            DropdownMenuItem(
                onClick = {
                    ui.clearHistory()
                    historyExpanded.value = false
                },
                content = { Text("Clear history") }
            )
        }
    }

    @Composable
    private fun historyRow(
        ui: ComposeUiBridge,
        historyExpanded: MutableState<Boolean>,
        queryField: MutableState<TextFieldValue>,
        query: String,
    ) {
        // The count is remembered per query, so countMatches runs again only when this row's query
        // changes, not on every recomposition.
        val matches: Int = remember(query) { ui.countMatches(query) }
        val isFavorite: Boolean = ui.favoriteQueries.contains(query)
        // The displayed count is capped: 150 matches shows as 99+, while 99 shows as 99.
        val countStr: String = if (matches > 99) "99+" else matches.toString()
        // Closes the menu, then sets the field to the query with a collapsed selection at its
        // length, which puts the caret after the text, and then notifies the bridge.
        DropdownMenuItem(onClick = {
            historyExpanded.value = false
            queryField.value = TextFieldValue(
                text = query,
                selection = TextRange(query.length)
            )
            ui.pickHistory(query)
        }) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SmallButton(
                    painterResource(
                        if (isFavorite) "logcactus/icons/toolbar/favorite-filled.svg"
                        else "logcactus/icons/toolbar/favorite-outline.svg"
                    ),
                    { ui.toggleFavorite(query) },
                    Color.Unspecified,
                    "Favorite"
                )
                // A weight of 1 takes the leftover width, and a single ellipsized line keeps long
                // queries from pushing out the count and buttons.
                Text(
                    text = query,
                    modifier = Modifier.weight(1.0f).padding(horizontal = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                Text(
                    text = countStr,
                    color = TextMuted,
                    fontSize = InputTextSize
                )
                SmallButton(
                    painterResource("logcactus/icons/toolbar/close.svg"),
                    { ui.removeFromHistory(query) },
                    contentDescription = "Remove from history"
                )
            }
        }
    }
}
