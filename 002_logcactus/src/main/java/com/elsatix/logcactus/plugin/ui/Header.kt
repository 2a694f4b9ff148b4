/*
 * The row above the log: device selector, query history, the filter field, favourite, match case,
 * the `package:mine` pin and the visible/total counts. The field's text is the query: every change
 * goes to the session through SessionQueryCollector, and Enter records it in the history. While
 * the field has focus, a popup under it offers completions for the word at the cursor; a click or
 * Tab inserts one, Escape hides them until the text changes.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.elsatix.logcactus.plugin.LogcatSession
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField

/** Device selector, filter field with history and completion, match case, `mine` pin and counts. */
@Composable
fun Header(session: LogcatSession) {
    // The field is seeded once from session.query; afterwards only typing, completions and history
    // picks change its text.
    val field = rememberTextFieldState(session.query)
    var focused by remember { mutableStateOf(false) }
    // Set by Enter or Escape to hide the popup, and reset by any change to the text.
    var dismissed by remember { mutableStateOf(false) }
    val text = field.text.toString()
    // Completion looks at the word around the cursor end; ctx holds the range that an inserted
    // suggestion replaces.
    val ctx = completionContextAt(text, field.selection.end)
    // An empty field offers the basic keys; otherwise only what matches the word being typed.
    val suggestions = suggestionsFor(ctx, session.known, text.isEmpty())
    // snapshotFlow emits the current text and then each change; keying on field keeps one
    // collector while this field state lives.
    LaunchedEffect(field) { snapshotFlow { field.text.toString() }.collect(SessionQueryCollector(session)) }
    // Any text change, typed or inserted, lets dismissed suggestions show again.
    LaunchedEffect(text) { dismissed = false }
    // The popup needs focus, no dismissal and at least one suggestion.
    val showing = focused && !dismissed && suggestions.isNotEmpty()
    // Replaces the text from ctx.replaceStart to ctx.replaceEnd and puts the cursor after the
    // insert, e.g. replacing "ta" at 0..2 with "tag:" leaves the cursor at 4.
    val insert = { s: FilterSuggestion ->
        field.edit { replace(ctx.replaceStart, ctx.replaceEnd, s.insert); selection = TextRange(ctx.replaceStart + s.insert.length) }
    }

    Row(
        Modifier.fillMaxWidth().padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Choosing the device that is already selected does nothing, so select runs only on a real
        // change.
        Dropdown(menuContent = {
            if (session.devices.isEmpty()) selectableItem(onClick = {}) { Text("No devices") }
            session.devices.forEach { d ->
                selectableItem(d.serial == session.selected?.serial, onClick = { if (d.serial != session.selected?.serial) session.select(d) }) {
                    // Devices that are not online show their state after the title.
                    Text(if (d.online) d.title else "${d.title} (${d.state})")
                }
            }
        }) { Text(session.selected?.title ?: "No device") }
        // Favourites first, then the rest of the history; ★ toggles a favourite, ✕ forgets an entry.
        Dropdown(menuContent = {
            val queries = (session.favorites + session.history).distinct()
            if (queries.isEmpty()) selectableItem(onClick = {}) { Text("No history") }
            queries.forEach { q ->
                selectableItem(false, onClick = { field.setTextAndPlaceCursorAtEnd(q) }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(if (q in session.favorites) "★" else "☆", Modifier.clickable { session.toggleFavorite(q) })
                        Text(q)
                        // Only entries still in the history get ✕, so a favourite missing from the
                        // history can be unstarred but not removed.
                        if (q in session.history) Text("✕", Modifier.clickable { session.removeFromHistory(q) })
                    }
                }
            }
        }) { Text("History") }
        // weight(1f) gives the filter field the width the other controls leave.
        Box(Modifier.weight(1f)) {
            TextField(
                field,
                Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }.onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) false
                    else when (e.key) {
                        // Returning true consumes the key so the field does not handle it as well.
                        Key.Enter -> { session.commitQueryToHistory(); dismissed = true; true }
                        Key.Escape -> { dismissed = true; true }
                        // Tab inserts the first suggestion only while the popup shows; otherwise
                        // it returns false and the key goes on to the field.
                        Key.Tab -> showing && suggestions.first().let { insert(it); true }
                        else -> false
                    }
                },
                outputTransformation = filterOutputTransformation(),
                placeholder = { Text("tag:MyTag level:WARN package:mine") },
            )
            if (showing) {
                // The offset is 32 pixels below the field's top; focusable=false keeps keystrokes
                // in the text field.
                Popup(offset = IntOffset(0, 32), properties = PopupProperties(focusable = false)) {
                    Column(
                        Modifier.background(if (JewelTheme.isDark) Color(0xFF2B2D30) else Color.White)
                            .border(1.dp, JewelTheme.globalColors.outlines.focused).padding(4.dp),
                    ) {
                        // Each row shows the text to insert and its hint; clicking the row inserts
                        // it.
                        suggestions.forEach { s ->
                            Row(Modifier.clickable { insert(s) }.padding(2.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(s.insert)
                                Text(s.hint, color = JewelTheme.globalColors.text.info)
                            }
                        }
                    }
                }
            }
        }
        // History keeps queries trimmed, so the favourite is the trimmed query too.
        OutlinedButton(onClick = { session.toggleFavorite(session.query.trim()) }, enabled = session.query.isNotBlank()) {
            // The star reflects whether the trimmed query is a favourite.
            Text(if (session.query.trim() in session.favorites) "★" else "☆")
        }
        CheckboxRow("Match case", session.matchCase, { session.toggleMatchCase() })
        // The pin control appears only while the session reports mine as active.
        if (session.mineActive) {
            OutlinedButton(onClick = session::toggleMinePin) {
                // Shows … until the package is known, and marks a pinned one.
                Text("mine: ${session.minePackage.ifBlank { "…" }}" + if (session.minePinned) " (pinned)" else "")
            }
        }
        // Lines left after filtering over all lines held.
        Text("${session.visible.size} / ${session.totalCount}", color = JewelTheme.globalColors.text.info)
    }
}
