/*
 * Scans a filter query left to right, cutting words at whitespace and at `& | ( ) !` except inside
 * double quotes, and turns each word whose part before the first colon is a known key into a
 * FilterToken with its character range, lowercased key, unquoted value and a validity flag.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private val FILTER_KEYS = setOf("tag", "level", "is", "message", "line", "process", "package", "app", "name", "age")
private val FILTER_LEVELS = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT")
private val IS_KINDS = setOf("crash", "stacktrace", "firebase")
private val AGE_VALUE = Regex("\\d+[smhd]?", RegexOption.IGNORE_CASE)

/**
 * Splits a filter query into its `key:value` tokens (words split at spaces and `& | ( ) !`,
 * quotes kept together). Words without a known key are plain text and yield no token.
 */
internal fun tokenizeFilterQuery(query: String): List<FilterToken> {
    val tokens = ArrayList<FilterToken>()
    var i = 0
    while (i < query.length) {
        val c = query[i]
        if (c.isWhitespace() || c in "&|()!") {
            i++
            continue
        }
        val start = i
        var quoted = false
        while (i < query.length) {
            val ch = query[i]
            // A quote toggles quoted mode so separators inside quotes stay in the word, and an
            // unmatched quote runs the word to the end of the query.
            if (ch == '"') quoted = !quoted
            else if (!quoted && (ch.isWhitespace() || ch in "&|()!")) break
            i++
        }
        val word = query.substring(start, i).removePrefix("-")
        val colon = word.indexOf(':')
        if (colon <= 0) continue
        val rawKey = word.substring(0, colon)
        // Trailing `~` and `=` are dropped, so `tag~:` and `tag=:` both give key `tag`, while
        // rawKey keeps the `~` for the regex check.
        val key = rawKey.trimEnd('~', '=').lowercase()
        if (key !in FILTER_KEYS) continue
        val value = word.substring(colon + 1).replace("\"", "")
        // An empty value is always valid, level accepts a prefix so `level:w` passes through WARN,
        // and age takes digits with an optional s, m, h or d unit, as in `10m`.
        val valid = value.isEmpty() || when {
            rawKey.endsWith("~") -> runCatching { Regex(value) }.isSuccess
            key == "level" -> FILTER_LEVELS.any { it.startsWith(value.uppercase()) }
            key == "is" -> value.lowercase() in IS_KINDS || FILTER_LEVELS.any { it.equals(value, ignoreCase = true) }
            key == "age" -> AGE_VALUE.matches(value)
            else -> true
        }
        // The range begins at `start`, so it still covers a leading `-` that was stripped from the
        // word.
        tokens.add(FilterToken(start until i, key, value, valid))
    }
    return tokens
}
