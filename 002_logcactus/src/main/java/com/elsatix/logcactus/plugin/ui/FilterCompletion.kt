/*
 * Turns filter text and a cursor position into completion suggestions. completionContextAt walks
 * left from the cursor to the nearest delimiter to isolate the token, then classifies it either as
 * a key being typed or as the value of a recognised key. suggestionsFor uses that kind to filter a
 * static list or the caller's known tags, packages and processes by the prefix. An inserted
 * suggestion replaces the text from replaceStart to replaceEnd.
 */
package com.elsatix.logcactus.plugin.ui

private val TOKEN_DELIMITERS = charArrayOf(' ', '(', ')', '&', '|', '!')

fun completionContextAt(text: String, cursor: Int): CompletionContext {
    // Clamping keeps an out-of-range cursor from making the substring calls below throw.
    val at = cursor.coerceIn(0, text.length)
    var start = at
    // For "tag:foo level:W" with the cursor at the end, the scan stops after the space and the
    // token is "level:W".
    while (start > 0 && text[start - 1] !in TOKEN_DELIMITERS) start--
    val token = text.substring(start, at)
    val colon = token.indexOf(':')
    // With no colon the user is still typing a key name, so the whole token is the prefix.
    if (colon < 0) return CompletionContext(CompletionKind.KEY, token, start, at)
    var key = token.substring(0, colon).lowercase()
    // Dropping the leading "-" and a trailing "~" or "=" makes "-tag~:" resolve to the same kind
    // as "tag:".
    if (key.startsWith("-")) key = key.substring(1)
    if (key.endsWith("~") || key.endsWith("=")) key = key.dropLast(1)
    val kind = when (key) {
        "level" -> CompletionKind.LEVEL
        "is" -> CompletionKind.IS
        "age" -> CompletionKind.AGE
        "tag" -> CompletionKind.TAG
        "package" -> CompletionKind.PACKAGE
        "process" -> CompletionKind.PROCESS
        else -> CompletionKind.NONE
    }
    // The value begins after the first colon only; for "level:W" starting at 8, valueStart is 14
    // and the prefix is "W".
    val valueStart = start + colon + 1
    return CompletionContext(kind, text.substring(valueStart, at), valueStart, at)
}

fun suggestionsFor(
    ctx: CompletionContext,
    known: KnownValues,
    forceAll: Boolean,
): List<FilterSuggestion> = when (ctx.kind) {
    CompletionKind.KEY ->
        if (ctx.prefix.isEmpty()) {
            // An empty key prefix lists keys only when all suggestions are forced, and then uses
            // the shorter BASE_KEYS list.
            if (forceAll) BASE_KEYS else emptyList()
        } else {
            ALL_KEYS.filter {
                // A key that is already typed in full is not offered again.
                it.insert.startsWith(ctx.prefix, ignoreCase = true) && it.insert != ctx.prefix
            }
        }

    CompletionKind.LEVEL -> byPrefix(LEVEL_VALUES, ctx)
    CompletionKind.IS -> byPrefix(IS_VALUES, ctx)
    CompletionKind.AGE -> byPrefix(AGE_VALUES, ctx)
    CompletionKind.TAG -> asSuggestions(known.tags, ctx)
    CompletionKind.PACKAGE -> {
        // "mine" is offered while the prefix is a partial match of it, and disappears once it is
        // typed exactly.
        val mine =
            if ("mine".startsWith(ctx.prefix, ignoreCase = true) &&
                !ctx.prefix.equals("mine", ignoreCase = true)
            ) {
                listOf(FilterSuggestion("mine ", "Filter logs from the app on the device screen"))
            } else {
                emptyList()
            }
        mine + asSuggestions(known.packages, ctx)
    }

    CompletionKind.PROCESS -> asSuggestions(known.processes, ctx)
    CompletionKind.NONE -> emptyList()
}

/**
 * Matching ignores case, drops exact matches and caps the list at 40 entries. A trailing space is
 * appended so that inserting a value ends the token.
 */
private fun asSuggestions(list: List<String>, ctx: CompletionContext) =
    list.filter { it.startsWith(ctx.prefix, ignoreCase = true) && !it.equals(ctx.prefix, ignoreCase = true) }
        .take(40)
        .map { FilterSuggestion("$it ", "") }

/**
 * Exact matches are not removed here, but inserts end with a space, so a fully typed "WARN" still
 * shows "WARN ".
 */
private fun byPrefix(list: List<FilterSuggestion>, ctx: CompletionContext) =
    list.filter { it.insert.startsWith(ctx.prefix, ignoreCase = true) }

// ---- static value lists ----

private val LEVEL_NAMES = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT")

private val LEVEL_VALUES = LEVEL_NAMES.map { FilterSuggestion("$it ", "Filter by $it or higher") }

private val IS_VALUES =
    listOf(
        FilterSuggestion("crash ", "Filter crashes"),
        FilterSuggestion("firebase ", "Filter messages produced by Firebase libraries"),
        FilterSuggestion("stacktrace ", "Filter stack traces"),
    ) + LEVEL_NAMES.map { FilterSuggestion("${it.lowercase()} ", "Filter level $it only") }

private val AGE_VALUES =
    listOf(
        FilterSuggestion("30s ", "Filter logs from past 30 seconds"),
        FilterSuggestion("5m ", "Filter logs from past 5 minutes"),
        FilterSuggestion("3h ", "Filter logs from past 3 hours"),
        FilterSuggestion("1d ", "Filter logs from past 1 day"),
    )

/**
 * Builds six variants per string key: contains, "~" matches and "=" is exactly, each of them also
 * negated with a leading "-".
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
 * Prefix matching for typed keys draws from this list, so every operator variant can be completed.
 */
private val ALL_KEYS = listOf(
    FilterSuggestion("age:", "Filter by max age"),
    FilterSuggestion("is:", "Filter by type of log message"),
    FilterSuggestion("level:", "Filter by min log level"),
    FilterSuggestion("name:", "Specify a name for this filter"),
    FilterSuggestion("package:mine", "Filter logs from the app on the device screen"),
) + stringKey("message", "Log message") +
    stringKey("package", "Package name") +
    stringKey("tag", "Log tag") +
    stringKey("process", "Process name") +
    stringKey("line", "Log line")

private val BASE_KEYS = listOf(
    FilterSuggestion("tag:", "Log tag contains string"),
    FilterSuggestion("age:", "Filter by max age"),
    FilterSuggestion("is:", "Filter by type of log message"),
    FilterSuggestion("level:", "Filter by min log level"),
    FilterSuggestion("line:", "Log line contains string"),
    FilterSuggestion("message:", "Log message contains string"),
    FilterSuggestion("package:", "Package name contains string"),
    FilterSuggestion("package:mine", "Filter logs from the app on the device screen"),
    FilterSuggestion("process:", "Process name contains string"),
)
