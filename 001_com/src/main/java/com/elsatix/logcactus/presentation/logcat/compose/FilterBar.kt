/*
 * Holds the header composables of the logcat screen. LogcatFilterBar keeps a local TextFieldValue
 * that is synced both ways with ui.query. It derives a CompletionContext from the text and caret,
 * asks suggestionsFor for matches, and shows them in a non-focusable dropdown while the field is
 * focused and the list has not been dismissed. LogcatSearchBar builds a Regex from the query and
 * its three toggles, and collects matches over either canvas items or visible rows. It publishes
 * them into the shared searchMatches state and drives scrolling and highlighting through keyed
 * effects. BarDropdown is the shared label-plus-menu used by the level, process and device
 * pickers.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.elsatix.logcactus.presentation.logcat.ProcessOption

/**
 * This shape is shared by the query field border, the search field border and every BarDropdown
 * border, so they all have matching corners.
 */
private val FieldShape = RoundedCornerShape(4.dp)

/**
 * The filter bar: the query field (syntax colouring, suggestions, clear, favourite, history,
 * the "mine" chip, case sensitivity) and the level, process and device pickers.
 */
@Composable
internal fun LogcatFilterBar(ui: ComposeUiBridge) {
    // The state is seeded from ui.query only once, because remember has no key here. After that,
    // changes to ui.query reach the field only through the LaunchedEffect keyed on ui.query.
    val queryField = remember { mutableStateOf(TextFieldValue(ui.query)) }
    val forceShowAllSuggestions = remember { mutableStateOf(false) }
    // The index starts at 0 and is reset whenever the suggestions list changes, so it never points
    // past a list that got shorter.
    val selectedSuggestionIndex = remember { mutableStateOf(0) }
    // Set when the dropdown requests dismissal. It is cleared again by the next text edit, or when
    // forceShowAllSuggestions turns true.
    val suggestionsDismissed = remember { mutableStateOf(false) }
    val filterFieldFocused = remember { mutableStateOf(false) }
    val historyExpanded = remember { mutableStateOf(false) }
    val queryFieldFocusRequester = remember { FocusRequester() }

    val text = queryField.value.text
    // Keyed on the selection as well as the text, so moving the caret without typing still
    // recomputes the context. selection.end is used, so with a range selected the end of the range
    // is treated as the caret.
    val completionCtx = remember(text, queryField.value.selection) {
        completionContextAt(text, queryField.value.selection.end)
    }
    // Not remembered, so suggestions are rebuilt on every recomposition from the current bridge
    // values and history.
    val suggestions = suggestionsFor(completionCtx, ui, forceShowAllSuggestions.value)
    // The dropdown shows only when all three conditions hold. Losing focus hides it without
    // marking it dismissed.
    val showSuggestions = filterFieldFocused.value && !suggestionsDismissed.value && suggestions.isNotEmpty()

    // Keyed on ui.query, so it runs on the first composition and again each time the bridge's
    // query changes from elsewhere.
    LaunchedEffect(ui.query) { syncQueryField(ui, queryField) }
    // Keyed on text, so each edit cancels the coroutine still running from the previous edit
    // before starting a new one.
    LaunchedEffect(text) {
        resetSuggestionsDismissed(suggestionsDismissed)
        applyFiltersAfterDelay(ui)
    }
    // Acts only when the flag becomes true. Turning it back to false does nothing here.
    LaunchedEffect(forceShowAllSuggestions.value) {
        if (forceShowAllSuggestions.value) resetSuggestionsDismissed(suggestionsDismissed)
    }
    // Restarts only when the new suggestions list is not equal to the previous one.
    LaunchedEffect(suggestions) { resetSuggestionIndex(selectedSuggestionIndex) }
    // Keyed on the kind alone, so it runs when the caret moves into a different kind of token, not
    // on every keystroke inside the same value.
    LaunchedEffect(completionCtx.kind) { refreshAppsIfNeeded(completionCtx, ui) }

    Row(
        Modifier.fillMaxWidth().background(BgHeader).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bordered query box takes all the width left over by the three pickers.
        Row(
            Modifier.weight(1f).height(28.dp).border(1.dp, FieldStroke, FieldShape).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                HistoryToggleIcon(ui, historyExpanded)
                // The history menu is anchored to the Box around the toggle icon.
                // LogcatHistoryMenuContent returns a menu-scope lambda, which is invoked here with
                // the menu's scope.
                DropdownMenu(
                    expanded = historyExpanded.value,
                    onDismissRequest = CollapseHistoryAction(historyExpanded),
                    modifier = Modifier.width(420.dp),
                ) { LogcatHistoryMenuContent(ui, historyExpanded, queryField)(this) }
            }
            Spacer(Modifier.width(6.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                BasicTextField(
                    value = queryField.value,
                    onValueChange = remember(ui) { QueryChangeHandler(ui, queryField, forceShowAllSuggestions) },
                    modifier = Modifier.fillMaxWidth()
                        .focusRequester(queryFieldFocusRequester)
                        .onFocusChanged(remember(ui) { FilterFieldFocusListener(ui, filterFieldFocused) })
                        .onPreviewKeyEvent(
                            SuggestionKeyHandler(
                                showSuggestions, suggestions, ui, forceShowAllSuggestions, selectedSuggestionIndex,
                                completionCtx, queryFieldFocusRequester, queryField, suggestionsDismissed,
                            ),
                        ),
                    singleLine = true,
                    textStyle = TextStyle(color = TextMain, fontSize = InputTextSize, fontFamily = FontFamily.Monospace),
                    cursorBrush = SolidColor(TextMain),
                    visualTransformation = FilterSyntaxVisualTransformation(queryField.value.selection),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn beneath the inner field only while the
                            // local text is empty.
                            if (text.isEmpty()) {
                                Text("Filter: tag:MyTag level:WARN package:mine", color = TextMuted, fontSize = InputTextSize)
                            }
                            inner()
                        }
                    },
                )
                // focusable = false keeps keyboard focus in the query field, so typing and the
                // arrow-key handler keep working while the list is open.
                DropdownMenu(
                    expanded = showSuggestions,
                    onDismissRequest = DismissSuggestionsAction(suggestionsDismissed),
                    modifier = Modifier.widthIn(min = 320.dp, max = 560.dp),
                    properties = PopupProperties(focusable = false),
                ) {
                    SuggestionsDropdownContent(
                        completionCtx, suggestions, selectedSuggestionIndex, ui, queryFieldFocusRequester, queryField,
                    )(this)
                }
            }
            // When active, the chip shows the followed package, or "…" while that package is
            // blank, plus " (pinned)" when pinned. Clicking the chip toggles the pin.
            if (ui.mineActive) {
                Text(
                    "mine: " + ui.followedPackage.ifBlank { "…" } + if (ui.minePinned) " (pinned)" else "",
                    color = TextMain,
                    fontSize = InputTextSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 4.dp).widthIn(max = 260.dp)
                        .background(if (ui.minePinned) BgSelected else FILTER_TOKEN_BG, RoundedCornerShape(3.dp))
                        .clickable(onClick = TogglePinAction(ui))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            // The clear button follows the local text, while the favourite star below follows
            // ui.query being non-blank. Whitespace-only text therefore shows clear but no star.
            if (text.isNotEmpty()) {
                SmallButton(
                    painterResource("logcactus/icons/toolbar/close.svg"),
                    ClearQueryAction(ui, queryField),
                    contentDescription = "Clear filter",
                )
            }
            // The filled icon is used only when the exact query string is in favoriteQueries.
            if (ui.query.isNotBlank()) {
                SmallButton(
                    painterResource(
                        if (ui.query in ui.favoriteQueries) "logcactus/icons/toolbar/favorite-filled.svg"
                        else "logcactus/icons/toolbar/favorite-outline.svg",
                    ),
                    FavoriteAction(ui),
                    Color.Unspecified,
                    "Favorite",
                )
            }
            // CaseSensitiveToggle returns a composable lambda, which is invoked immediately in
            // this row.
            CaseSensitiveToggle(ui)()
        }
        // Level options are shown with toString and passed back cast to String.
        BarDropdown(ui.level) { expanded ->
            SimpleDropdownItems(ui.levelOptions, { it.toString() }, { ui.changeLevel(it as String) }, expanded)()
        }
        // Process options arrive untyped and are cast back to ProcessOption for both the label and
        // the selection.
        BarDropdown(ui.selectedProcess.label) { expanded ->
            SimpleDropdownItems(
                ui.processOptions, { (it as ProcessOption).label }, { ui.selectProcess(it as ProcessOption) }, expanded,
            )()
        }
        // The label reads "No device" when nothing is selected. onOpen refreshes the device list
        // before the menu expands.
        BarDropdown(ui.selectedDevice?.let(::deviceLabel) ?: "No device", onOpen = ui::refreshDevices) { expanded ->
            DeviceDropdownItems(ui.devices, deviceSelectHandler(ui), expanded)()
        }
    }
}

/** A bordered label that opens a menu of [items] below it. */
@Composable
private fun BarDropdown(
    label: String,
    onOpen: () -> Unit = {},
    items: @Composable (MutableState<Boolean>) -> Unit,
) {
    // Each BarDropdown keeps its own open flag and passes it to items, so an item can close the
    // menu after a pick.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // A click calls onOpen first and only then expands the menu.
        Row(
            Modifier.height(28.dp).widthIn(max = 280.dp).border(1.dp, FieldStroke, FieldShape)
                .clickable { onOpen(); expanded.value = true }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = TextMain, fontSize = InputTextSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(" ▾", color = TextMuted, fontSize = InputTextSize)
        }
        // Dismissing the menu, for example by clicking outside it, closes it through the same
        // flag.
        DropdownMenu(expanded.value, { expanded.value = false }) { items(expanded) }
    }
}

/**
 * The in-view search, shown while [searchOpen] is set (Ctrl+F): query field, case / regex /
 * whole-word toggles, match count, previous / next and close. Keeps [searchMatches] (rows of
 * ui.visibleRows in list mode, of ui.canvasItems in canvas mode) and the 1-based
 * [searchCurrentMatch] up to date, highlights via ui.canvasSearchHighlight and scrolls to the
 * current match ([listState] in list mode).
 */
@Composable
internal fun LogcatSearchBar(
    ui: ComposeUiBridge,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchCurrentMatch: MutableState<Int>,
    searchMatches: MutableState<List<SearchMatch>>,
    listState: LazyListState,
    searchFieldFocusRequester: FocusRequester,
) {
    // These remembers sit before the early return, so the toggles stay in composition and keep
    // their values across closing and reopening search.
    val caseSensitive = remember { mutableStateOf(false) }
    val regexMode = remember { mutableStateOf(false) }
    val wholeWord = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val open = searchOpen.value
    // The pattern is rebuilt only when the query or one of the toggles changes. It is null when
    // the query is empty or the regex is invalid.
    val pattern = remember(searchQuery.value, caseSensitive.value, regexMode.value, wholeWord.value) {
        searchPattern(searchQuery.value, caseSensitive.value, regexMode.value, wholeWord.value)
    }
    // While search is open, exactly one of items and rows is non-null, depending on canvas mode.
    // Both are null while search is closed.
    val items = if (open && ui.canvasMode) ui.canvasItems else null
    val rows = if (open && !ui.canvasMode) ui.visibleRows else null
    // In list mode, each non-empty regex hit gives a SearchMatch with the row index, the start
    // offset and an exclusive end. For example, "ab" in row 3 with text "xabab" gives (3, 1, 3)
    // and (3, 3, 5). Empty hits, such as those from "a*", are dropped.
    val matches = remember(open, pattern, items, rows) {
        when {
            !open || pattern == null -> emptyList()
            items != null -> ui.canvasSearchMatches(pattern, items)
            else -> rows.orEmpty().flatMapIndexed { i, line ->
                pattern.findAll(line.text.text).filter { it.value.isNotEmpty() }
                    .map { SearchMatch(i, it.range.first, it.range.last + 1) }.toList()
            }
        }
    }
    // Publishes the matches after each composition that commits, so the shared state passed to the
    // list body follows this list.
    SideEffect { searchMatches.value = matches }

    // Runs each time search opens or closes, and focuses the search field when it opens.
    LaunchedEffect(open) { focusSearchFieldIfOpen(searchOpen, searchFieldFocusRequester) }
    LaunchedEffect(open, searchQuery.value) { LogcatComposeFoldBypass(ui, searchOpen, searchQuery) }
    // A new pattern, or reopening search, resets the current match before scrolling to it.
    LaunchedEffect(open, pattern) {
        LogcatComposeResetSearchMatch(searchCurrentMatch)
        LogcatComposeSearchScrollToMatch(ui, matches, searchCurrentMatch, listState)
    }
    // Canvas scrolling also restarts when the matches change, for example when new lines arrive,
    // and not only when the pattern changes.
    LaunchedEffect(open, pattern, matches) {
        if (ui.canvasMode) LogcatComposeCanvasScrollToMatch(matches, ui, searchCurrentMatch)
    }
    // searchCurrentMatch is 1-based, so 0 maps to index -1 and getOrNull returns no current match.
    LaunchedEffect(open, matches, searchCurrentMatch.value) {
        LogcatComposeCanvasHighlight(ui, matches, matches.getOrNull(searchCurrentMatch.value - 1), searchOpen)
    }

    // The early return comes after every effect, so those effects still run when search is closed
    // and can clear the highlight.
    if (!open) return
    Row(
        Modifier.fillMaxWidth().background(BgHeader).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field's preview key handler gets the same matches, scope and list state as the arrow
        // buttons below.
        BasicTextField(
            value = searchQuery.value,
            onValueChange = remember { SearchQueryHandler(searchQuery) },
            modifier = Modifier.weight(1f).height(28.dp).border(1.dp, FieldStroke, FieldShape)
                .padding(horizontal = 6.dp)
                .focusRequester(searchFieldFocusRequester)
                .onPreviewKeyEvent(SearchKeyHandler(matches, ui, coroutineScope, searchCurrentMatch, listState)),
            singleLine = true,
            textStyle = TextStyle(color = TextMain, fontSize = InputTextSize),
            cursorBrush = SolidColor(TextMain),
            decorationBox = { inner ->
                Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                    if (searchQuery.value.isEmpty()) Text("Search", color = TextMuted, fontSize = InputTextSize)
                    inner()
                }
            },
        )
        // Each toggle flips its flag, which changes a key of the pattern remember and so rebuilds
        // the pattern.
        SearchToggleButton("Cc", caseSensitive.value, ToggleCaseSensitiveAction(caseSensitive))
        SearchToggleButton(".*", regexMode.value, ToggleRegexModeAction(regexMode))
        SearchToggleButton("W", wholeWord.value, ToggleWholeWordAction(wholeWord))
        // The status reads blank for an empty query, "Bad regex" in the error colour for an
        // invalid pattern, "No matches" when nothing matched, and otherwise "current/total", for
        // example "2/7".
        Text(
            when {
                searchQuery.value.isEmpty() -> ""
                pattern == null -> "Bad regex"
                matches.isEmpty() -> "No matches"
                else -> "${searchCurrentMatch.value}/${matches.size}"
            },
            color = if (searchQuery.value.isNotEmpty() && pattern == null) FILTER_ERROR_COLOR else TextMuted,
            fontSize = InputTextSize,
            modifier = Modifier.widthIn(min = 64.dp),
        )
        // These are toggle buttons that are never selected, which makes them plain buttons that
        // step backwards and forwards through the matches.
        SearchToggleButton("↑", false, SearchPreviousAction(matches, ui, coroutineScope, searchCurrentMatch, listState))
        SearchToggleButton("↓", false, SearchNextAction(matches, ui, coroutineScope, searchCurrentMatch, listState))
        SmallButton(
            painterResource("logcactus/icons/toolbar/close.svg"),
            CloseSearchAction(searchOpen),
            contentDescription = "Close search",
        )
    }
}

/** The search pattern; null for an empty query or an invalid regex. */
private fun searchPattern(query: String, caseSensitive: Boolean, regex: Boolean, wholeWord: Boolean): Regex? {
    if (query.isEmpty()) return null
    // Without regex mode the query is escaped, so characters such as "." and "(" match literally.
    val body = if (regex) query else Regex.escape(query)
    // The lookarounds require that no word character sits directly next to the match. "id"
    // therefore matches inside "id=3" but not inside "uid". The non-capturing group keeps an
    // alternation such as "a|b" inside both boundaries.
    val source = if (wholeWord) "(?<!\\w)(?:$body)(?!\\w)" else body
    // runCatching turns a pattern syntax error into null, which the status shows as "Bad regex".
    // Matching ignores case unless case sensitivity is on.
    return runCatching { if (caseSensitive) Regex(source) else Regex(source, RegexOption.IGNORE_CASE) }.getOrNull()
}
