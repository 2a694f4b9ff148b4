/*
 * Decides whether a logcat message carries a JSON payload, an `Intent { … }` dump or a URL, and
 * turns the first match into display lines for inline expansion. [mayBeExpandable] is a cheap
 * pre-check, and [expansion] runs it before trying JSON, then Intent, then [UrlDetails]. JSON is
 * found by [jsonStart] and rendered by [prettyJson], a character scanner that tracks only string
 * state, a bracket stack and an indent level. Intent dumps are split into fields by two regexes.
 */
package com.elsatix.logcactus.presentation.logcat

/**
 * Shared entry point for everything a log row can expand inline: JSON payloads
 * ([prettyJson]) and `Intent { … }` dumps ([parseIntent]). URL detection lives in
 * [UrlDetails]; their combined output ([expansion]) also tells which detector matched.
 *
 * JSON is handled by a hand-written scanner with bounded depth and output size, so
 * untrusted log lines cannot blow up the work done per row.
 */
object RowDetails {
    /** Longest payload we are willing to tokenize or render inline. */
    private const val MAX_LENGTH = 20_000

    /** Random logcat prefixes rarely start a payload past this offset. */
    private const val MAX_PREFIX = 40

    /** Nesting beyond this is treated as hostile input. */
    private const val MAX_DEPTH = 64

    /** Output size cap in chars; anything larger is rejected. */
    private const val MAX_OUTPUT = 200_000

    /** Shortest substring worth opening a bracket for (`{"a":1}` is 7 chars). */
    private const val MIN_PAYLOAD = 12

    /**
     * A located payload plus the lines that replace it in the expanded message — the
     * [start] offset lets the row render everything up to the payload from the source
     * text instead of duplicating it.
     *
     * It also carries which detector produced it ([url]/[json]).
     */
    class Expansion(val start: Int, val lines: List<String>, val url: Boolean = false, val json: Boolean = false)

    /**
     * Cheap gate checked before any tokenizing: size bounds, then a JSON opener near the
     * start, an Intent marker, or a URL.
     */
    fun mayBeExpandable(message: String): Boolean {
        /**
         * Messages shorter than MIN_PAYLOAD cannot hold a worthwhile payload, and longer than
         * MAX_LENGTH are never scanned, so both return false before any search.
         */
        if (message.length > MAX_LENGTH || message.length < MIN_PAYLOAD) return false
        /**
         * Both spacings of the Intent marker are accepted; a match here only means [expansion]
         * will try, not that parsing succeeds.
         */
        return jsonStart(message) >= 0 || message.contains("Intent {") || message.contains("Intent{") ||
            UrlDetails.mayContainUrl(message)
    }

    /**
     * The payload inside [message] expanded into display lines, or null when there is
     * none (or it failed to parse cleanly). [Expansion.start] is the offset where the
     * payload begins in [message], for callers that splice the expansion into the source.
     */
    fun expansion(message: String): Expansion? {
        // [expansion] relies on this gate for the length bounds, which none of the detectors below
        // check again.
        if (!mayBeExpandable(message)) return null

        // Detectors are tried in a fixed order and the first non-null result wins, so a message
        // holding both JSON and a URL expands as JSON.
        val jsonAt = jsonStart(message)
        // When [prettyJson] returns null (a bracket mismatch or too much depth or output), control
        // falls through to the Intent and URL checks.
        if (jsonAt >= 0) {
            // Lenient: a payload cut off before its brackets balance is still shown,
            // marked as truncated.
            prettyJson(message.substring(jsonAt), lenient = true)
                ?.let { return Expansion(jsonAt, it, json = true) }
        }

        // Requiring a `{` after "Intent" skips bare mentions like "open the Intent sheet".
        val intentAt = message.indexOf("Intent").takeIf { it >= 0 && message.indexOf('{', it) >= 0 } ?: -1
        // A failed Intent parse also falls through, so the URL detector still gets a chance.
        if (intentAt >= 0) parseIntent(message.substring(intentAt))?.let { return Expansion(intentAt, it) }

        // The URL result's start and lines are copied unchanged; only the url flag is added.
        return UrlDetails.expansion(message)?.let { Expansion(it.start, it.lines, url = true) }
    }

    /** Display lines for [message], or null. See [expansion] for where they apply. */
    fun expand(message: String): List<String>? = expansion(message)?.lines

    // region JSON

    /**
     * Index of a bracket within the first [MAX_PREFIX] chars that opens what looks like
     * JSON, else -1. The rest of the message from there must be at least [MIN_PAYLOAD]
     * chars, and the bracket must be followed by content that JSON can actually start
     * with — `[1, 2]` stays plain text while `{"id":1}` does not.
     */
    private fun jsonStart(message: String): Int {
        // Indices 0 through MAX_PREFIX inclusive are checked, which is 41 chars, clamped for short
        // messages.
        val last = minOf(MAX_PREFIX, message.length - 1)
        var i = 0
        while (i <= last) {
            val c = message[i]
            if (c == '{' || c == '[') {
                var j = i + 1
                // Whitespace between the bracket and its first content is skipped, so `{ "id": 1}`
                // still qualifies.
                while (j < message.length && message[j].isWhitespace()) j++
                val next = message.getOrNull(j) ?: return -1
                // An object must open with a key or close at once; an array must hold an
                // object, a string or a nested array.
                val strong = if (c == '{') next == '"' || next == '}'
                else (next == '{' || next == '"' || next == '[')
                // Example: `D/Tag: {"id":1,"x":2}` has `{` at index 7, followed by `"`, and 21 - 7
                // = 14 chars remain, which is at least 12, so 7 is returned.
                if (strong && message.length - i >= MIN_PAYLOAD) return i
            }
            i++
        }
        return -1
    }

    /**
     * Pretty-prints the JSON at the start of [text] (leading prefix already stripped) up
     * to the end of its root structure; returns its lines, or null on mismatched brackets,
     * excessive nesting or output. Strings pass through untouched — no unescaping, no
     * reformatting. Text after the root is added as a last line. A structure left open at
     * the end is flagged as truncated with [lenient] true and rejected otherwise.
     */
    fun prettyJson(text: String, lenient: Boolean = false): List<String>? {
        // Output is built in one buffer with embedded newlines and only split into lines at the
        // end.
        val out = StringBuilder()
        val stack = ArrayList<Char>()
        var i = 0
        var inString = false
        var escaped = false
        var indent = 0
        // Becomes the index of the bracket that closes the root and ends the loop, so text after
        // the root is never formatted.
        var rootClosedAt = -1

        fun newline() {
            out.append('\n')
            repeat(indent) { out.append("  ") }
        }

        while (i < text.length && rootClosedAt < 0) {
            // Checked before each char, so output can pass MAX_OUTPUT by one step's worth before
            // rejection.
            if (out.length > MAX_OUTPUT) return null
            val c = text[i]
            if (inString) {
                out.append(c)
                when {
                    // A char after a backslash is copied without being tested, so `\"` does not
                    // end the string.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                i++
                continue
            }
            when (c) {
                '"' -> {
                    inString = true; out.append(c)
                }

                '{', '[' -> {
                    // Depth is the bracket stack size; a 65th open bracket rejects the whole
                    // payload.
                    if (stack.size >= MAX_DEPTH) return null
                    stack.add(c)
                    out.append(c)
                    // Keep empty structures on one line (`{}`, `[]`).
                    var j = i + 1
                    while (j < text.length && text[j].isWhitespace()) j++
                    val next = text.getOrNull(j)
                    if (next == '}' || next == ']') {
                        // `{]` or `[}` counts as a mismatch and rejects the payload.
                        if ((c == '{') != (next == '}')) return null
                        // i jumps to the closer so the i++ below steps past it.
                        out.append(next); stack.removeAt(stack.lastIndex); i = j
                        if (stack.isEmpty()) rootClosedAt = i
                    } else {
                        // Example: `{"a":[1,2]}` renders as `{`, `  "a": [`, `    1,`, `    2`, `
                        // ]`, `}`.
                        indent += 1; newline()
                    }
                }

                '}', ']' -> {
                    // A closer with no open bracket (an empty stack) rejects the payload.
                    val expected = stack.removeLastOrNull() ?: return null
                    if ((expected == '{') != (c == '}')) return null
                    // The indent is lowered before the newline so the closer lines up with its
                    // opener.
                    indent -= 1; newline()
                    out.append(c)
                    if (stack.isEmpty()) rootClosedAt = i
                }

                ',' -> {
                    out.append(',')
                    newline()
                }

                ':' -> {
                    out.append(": ")
                }

                else -> if (!c.isWhitespace()) out.append(c)
            }
            i++
        }
        // Splitting on the newlines gives one list entry per rendered line.
        val result = out.lines().toMutableList()
        if (rootClosedAt < 0) {
            (if (lenient) result.add("… (truncated)") else return null)
        } else {
            // Anything after the root — e.g. a logcat frame closer — stays visible but secondary.
            val tail = text.substring(rootClosedAt + 1).trim()
            if (tail.isNotEmpty()) result.add(tail)
        }
        return result
    }

    // endregion

    // region Android Intent

    private val INTENT = Regex("Intent\\s*\\{(.*)}")
    /**
     * Matches either a key=value pair whose value runs to the next whitespace, or a parenthesised
     * group.
     */
    private val INTENT_PART = Regex("(\\w+)=(\\S+)|\\(([^)]*)\\)")

    /**
     * Renders an `Intent { … }` toString as its fields — `key=value` pairs as
     * `key = value`, parenthesised flags such as `(has extras)` on their own line.
     * Returns null when there is no Intent dump or it has no fields.
     */
    fun parseIntent(text: String): List<String>? {
        // The greedy `.*` makes the body run to the last `}` in [text], so a nested `{…}` stays
        // inside the body.
        val body = INTENT.find(text)?.groupValues?.get(1) ?: return null
        // Matches are kept in the order they appear in the body.
        val parts = INTENT_PART.findAll(body)
            .map { m ->
                // e.g: `flg=0x10000000` or `(has extras)`
                if (m.groupValues[1].isNotEmpty()) "${m.groupValues[1]} = ${m.groupValues[2]}"
                else "(${m.groupValues[3]})"
            }
            .toList()
        // An Intent with empty braces yields null, so [expansion] moves on to URL detection.
        return parts.takeIf { it.isNotEmpty() }
    }

    // endregion
}
