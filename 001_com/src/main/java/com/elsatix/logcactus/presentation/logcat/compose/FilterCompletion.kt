/*
 * Turns query text and a caret position into a CompletionContext holding a kind, a prefix and a
 * replace range, then maps that context to suggestions. The token is found by scanning back from
 * the caret to a delimiter. The text before the token's first colon picks the kind, and anything
 * after it becomes the value prefix. Suggestions come from the static key and value tables below,
 * from the bridge's known tags, packages, processes and apps, and from query history.
 */
package com.elsatix.logcactus.presentation.logcat.compose

/**
 * The boolean operators and parentheses count as delimiters, so in "(tag:foo" the token starts
 * after "(".
 */
private val TOKEN_DELIMITERS = charArrayOf(' ', '(', ')', '&', '|', '!')

/** What the caret at [cursor] is completing: a key, or the value of a known key. */
internal fun completionContextAt(text: String, cursor: Int): CompletionContext {
    val at = cursor.coerceIn(0, text.length)
    var start = at
    // Scans back to the previous delimiter or the start of the text. For "level:W" with the caret
    // at 7, the scan gives start 0 and token "level:W".
    while (start > 0 && text[start - 1] !in TOKEN_DELIMITERS) start--
    val token = text.substring(start, at)
    val colon = token.indexOf(':')
    // Without a colon the whole token is a key prefix, and the replace range is the token itself.
    if (colon < 0) return CompletionContext(CompletionKind.KEY, token, start, at)
    // The key is lowercased, and any leading "-" and trailing "~" or "=" are removed, so "-TAG~"
    // and "tag=" both map to TAG. Unknown keys map to NONE.
    val key = token.substring(0, colon).lowercase().removePrefix("-").trimEnd('~', '=')
    val kind = when (key) {
        "level" -> CompletionKind.LEVEL
        "is" -> CompletionKind.IS
        "age" -> CompletionKind.AGE
        "tag" -> CompletionKind.TAG
        "package" -> CompletionKind.PACKAGE
        "process" -> CompletionKind.PROCESS
        "app" -> CompletionKind.APP
        else -> CompletionKind.NONE
    }
    // The replacement starts after the first colon, so the key is kept. "level:W" gives LEVEL with
    // prefix "W" and range 6..7, and "tag:a:b" gives the value "a:b".
    val valueStart = start + colon + 1
    return CompletionContext(kind, text.substring(valueStart, at), valueStart, at)
}

/** Suggestions for [ctx] from the static key/value lists, the bridge's known values and the history. */
internal fun suggestionsFor(
    ctx: CompletionContext,
    ui: ComposeUiBridge,
    forceAll: Boolean,
): List<FilterSuggestion> = when (ctx.kind) {
    // With an empty key prefix, keys are offered only on request. Otherwise the offers are
    // matching keys, excluding an exact match, followed by history.
    CompletionKind.KEY ->
        if (ctx.prefix.isEmpty()) {
            if (forceAll) BASE_KEYS else emptyList()
        } else {
            // A prefix of "ta" matches "tag:", "tag~:" and "tag=:", while "-t" is needed to reach
            // the negated forms.
            ALL_KEYS.filter { it.insert.startsWith(ctx.prefix, ignoreCase = true) && it.insert != ctx.prefix } +
                history(ctx, ui)
        }
    // Each level option is offered with a trailing space, so the caret lands ready for the next
    // term.
    CompletionKind.LEVEL ->
        ui.levelOptions.map { FilterSuggestion("$it ", "Filter by $it or higher") }.filter { it.insert.startsWith(ctx.prefix, ignoreCase = true) }
    // The is: values are the fixed ones followed by each level in lowercase.
    CompletionKind.IS ->
        (IS_VALUES + ui.levelOptions.map { FilterSuggestion("${it.lowercase()} ", "Filter level $it only") })
            .filter { it.insert.startsWith(ctx.prefix, ignoreCase = true) }
    CompletionKind.AGE -> AGE_VALUES.filter { it.insert.startsWith(ctx.prefix, ignoreCase = true) }
    CompletionKind.TAG -> asSuggestions(ui.knownTags, ctx)
    CompletionKind.PACKAGE -> mine(ctx) + asSuggestions(ui.knownPackages, ctx)
    CompletionKind.PROCESS -> asSuggestions(ui.knownProcesses, ctx)
    // Apps match by substring in the package or the label, not by prefix. They are sorted by
    // lowercase label and insert the package name.
    CompletionKind.APP ->
        mine(ctx) + ui.knownApps
            .filter { it.packageName.contains(ctx.prefix, ignoreCase = true) || it.label.contains(ctx.prefix, ignoreCase = true) }
            .sortedBy { it.label.lowercase() }
            .map { FilterSuggestion("${it.packageName} ", it.label.ifBlank { it.packageName }, it.iconFile) }
    // Values of keys such as message, line and name get no suggestions.
    CompletionKind.NONE -> emptyList()
}

/**
 * "mine" is offered for any proper prefix of it, including an empty one, but not once it is fully
 * typed.
 */
private fun mine(ctx: CompletionContext) =
    if ("mine".startsWith(ctx.prefix, ignoreCase = true) && !ctx.prefix.equals("mine", ignoreCase = true)) {
        listOf(FilterSuggestion("mine ", "Filter logs from the app on the device screen"))
    } else {
        emptyList()
    }

/** Earlier queries starting with what is typed, offered while the first word is typed. */
private fun history(ctx: CompletionContext, ui: ComposeUiBridge) =
    if (ctx.replaceStart != 0) emptyList()
    else ui.queryHistory.filter { it.startsWith(ctx.prefix, ignoreCase = true) && it != ctx.prefix }
        .take(10)
        .map { FilterSuggestion(it, if (it in ui.favoriteQueries) "Favorite" else "History") }

/**
 * Matches by case-insensitive prefix, skips an exact match, and keeps the first 40 in the source
 * order.
 */
private fun asSuggestions(list: List<String>, ctx: CompletionContext) =
    list.filter { it.startsWith(ctx.prefix, ignoreCase = true) && !it.equals(ctx.prefix, ignoreCase = true) }
        .take(40)
        .map { FilterSuggestion("$it ", "") }

/**
 * Values end with a space so that accepting one finishes the term. Keys end with ":" so the caret
 * lands on the value.
 */
private val IS_VALUES = listOf(
    FilterSuggestion("crash ", "Filter crashes"),
    FilterSuggestion("firebase ", "Filter messages produced by Firebase libraries"),
    FilterSuggestion("stacktrace ", "Filter stack traces"),
)

private val AGE_VALUES = listOf(
    FilterSuggestion("30s ", "Filter logs from past 30 seconds"),
    FilterSuggestion("5m ", "Filter logs from past 5 minutes"),
    FilterSuggestion("3h ", "Filter logs from past 3 hours"),
    FilterSuggestion("1d ", "Filter logs from past 1 day"),
)

/**
 * Each string key comes in six forms: plain, negated, regex and exact, each with and without the
 * leading "-".
 */
private fun stringKey(key: String, hint: String) = listOf(
    FilterSuggestion("$key:", "$hint contains string"),
    FilterSuggestion("-$key:", "$hint does not contain string"),
    FilterSuggestion("$key~:", "$hint matches string"),
    FilterSuggestion("-$key~:", "$hint does not match string"),
    FilterSuggestion("$key=:", "$hint is exactly string"),
    FilterSuggestion("-$key=:", "$hint is not exactly string"),
)

/**
 * This full list is searched once something has been typed.
 */
private val ALL_KEYS = listOf(
    FilterSuggestion("age:", "Filter by max age"),
    FilterSuggestion("app:", "Pick an installed app"),
    FilterSuggestion("is:", "Filter by type of log message"),
    FilterSuggestion("level:", "Filter by min log level"),
    FilterSuggestion("package:mine", "Filter logs from the app on the device screen"),
) + stringKey("message", "Log message") +
    stringKey("package", "Package name") +
    stringKey("tag", "Log tag") +
    stringKey("process", "Process name") +
    stringKey("name", "App package") +
    stringKey("line", "Log line")

/**
 * This shorter list is shown only when all suggestions are forced on an empty key prefix.
 */
private val BASE_KEYS = listOf(
    FilterSuggestion("tag:", "Log tag contains string"),
    FilterSuggestion("age:", "Filter by max age"),
    FilterSuggestion("app:", "Pick an installed app"),
    FilterSuggestion("is:", "Filter by type of log message"),
    FilterSuggestion("level:", "Filter by min log level"),
    FilterSuggestion("line:", "Log line contains string"),
    FilterSuggestion("message:", "Log message contains string"),
    FilterSuggestion("package:", "Package name contains string"),
    FilterSuggestion("package:mine", "Filter logs from the app on the device screen"),
    FilterSuggestion("process:", "Process name contains string"),
)
