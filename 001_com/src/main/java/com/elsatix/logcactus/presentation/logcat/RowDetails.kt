package com.elsatix.logcactus.presentation.logcat

import kotlin.sequences.map
import kotlin.sequences.toList

/**
 * Expands a log message's structured tail — JSON, Android Intent fields or a URL (via [UrlDetails]) —
 * into separate display lines.
 */
object RowDetails {
    // Caps that bound the parsers' work on pathological lines.
    private const val MAX_LENGTH = 20_000  // longest message considered for expansion
    private const val MAX_PREFIX = 40           // how far into the message a JSON payload may start
    private const val MIN_PAYLOAD = 12          // minimum length of a JSON payload worth expanding
    private const val MAX_DEPTH = 64            // deeper nesting is not treated as JSON
    private const val MAX_OUTPUT = 200_000      // cap on pretty-printed characters; beyond it pretty-printing fails

    /** Cheap check whether [message] may have an expansion (JSON, an Intent or a URL). */
    fun mayBeExpandable(message: String): Boolean =
        message.length <= MAX_LENGTH &&
            message.length >= MIN_PAYLOAD &&
            (jsonStart(message) >= 0 ||
                message.contains("Intent {") ||
                message.contains("Intent{") ||
                UrlDetails.mayContainUrl(message))

    /** Detail lines for [message], or null when nothing in it can be expanded. */
    fun expand(message: String): List<String>?
        = expansion(message)?.lines

    /**
     * Expansion of [message], tried as JSON, then as an Intent, then as a URL. [Expansion.start] is the
     * offset in [message] where the expanded payload begins; a URL's [Expansion.head] is the message
     * with each folded query shortened to "?…", shown on the head row.
     */
    fun expansion(message: String): Expansion? {
        if (!mayBeExpandable(message)) return null
        val js = jsonStart(message)
        if (js >= 0) prettyJson(message.substring(js), lenient = true)?.let { return Expansion(js, it, json = true) }
        val intent = message.indexOf("Intent").let { if (it >= 0 && message.indexOf('{', it) >= 0) it else -1 }
        if (intent >= 0) parseIntent(message.substring(intent))?.let { return Expansion(intent, it) }
        return UrlDetails.expansion(message)?.let {
            Expansion(start = it.start, lines = it.lines, url = true, head = it.head)
        }
    }

    class Expansion(
        val start: Int,
        val lines: List<String>,
        val url: Boolean = false,
        val json: Boolean = false,
        val head: String? = null,
    )

    /**
     * Offset in [message] where a JSON payload starts (or -1): a '{' or '[' within the first
     * [MAX_PREFIX] chars that is followed by a plausible JSON token and leaves at least
     * [MIN_PAYLOAD] chars.
     */
    private fun jsonStart(message: String): Int {
        val last = minOf(MAX_PREFIX, message.length - 1)
        for (i in 0..last) {
            val c = message[i]
            if ((c != '{' && c != '[') || message.length - i < MIN_PAYLOAD) continue
            var j = i + 1
            while (j < message.length && message[j].isWhitespace()) j++
            val next = message.getOrNull(j) ?: return -1
            val validStart =
                if (c == '{') next == '"' || next == '}'
                else next == '{' || next == '"' || next == '['
            if (validStart) return i
        }
        return -1
    }

    /**
     * Pretty-print the JSON value at the start of [text]: one key/element per line, 2-space indent,
     * strings copied verbatim. Text after the closing root bracket is kept as a last, trimmed line.
     * Returns null on mismatched brackets, nesting deeper than [MAX_DEPTH] or output beyond
     * [MAX_OUTPUT]. A value that never closes is returned with a truncation marker when [lenient],
     * otherwise null.
     */
    fun prettyJson(text: String, lenient: Boolean = false): List<String>? {
        val out = StringBuilder()
        val stack = ArrayList<Char>()          // open brackets, matched against the closing ones
        var inString = false
        var escaped = false
        var indent = 0
        var rootClosedAt = -1

        fun newline() {
            out.append('\n')
            repeat(indent) { out.append("  ") }
        }

        var i = 0
        while (i < text.length && rootClosedAt < 0) {
            if (out.length > MAX_OUTPUT) return null
            val c = text[i]
            if (inString) {
                out.append(c)
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                i++
                continue
            }
            when (c) {
                '"' -> { inString = true; out.append(c) }
                '{', '[' -> {
                    if (stack.size >= MAX_DEPTH) return null
                    stack.add(c)
                    out.append(c)
                    var j = i + 1
                    while (j < text.length && text[j].isWhitespace()) j++
                    val next = text.getOrNull(j)
                    if (next != '}' && next != ']') {
                        indent++
                        newline()
                    } else {
                        // Empty object/array stays inline as {} / [].
                        if ((c == '{') != (next == '}')) return null
                        out.append(next)
                        stack.removeAt(stack.lastIndex)
                        i = j
                        if (stack.isEmpty()) rootClosedAt = i
                    }
                }

                '}', ']' -> {
                    val open = stack.removeLastOrNull() ?: return null
                    if ((open == '{') != (c == '}')) return null
                    indent--; newline(); out.append(c)
                    if (stack.isEmpty()) rootClosedAt = i
                }

                ',' -> { out.append(c); newline() }
                ':' -> out.append(": ")
                // Skip inter-token whitespace (our newlines replace it).
                else -> if (!c.isWhitespace()) out.append(c)
            }
            i++
        }
        val produced = out.toString().lines().toMutableList()
        if (rootClosedAt >= 0) {
            val trailing = text.substring(rootClosedAt + 1).trim()
            if (trailing.isNotEmpty()) produced += trailing
        } else {
            if (!lenient) return null
            produced += "… (truncated)"
        }
        return produced
    }

    /** Captures the body of an `Intent { ... }` block. */
    private val INTENT = Regex("""Intent\s*\{(.*)}""")

    /** Lines of the Intent's `key = value` fields and parenthesised groups; null when there are none. */
    fun parseIntent(text: String): List<String>? {
        val body = INTENT.find(text)?.groupValues?.get(1) ?: return null
        val parts = INTENT_PART.findAll(body).map { m ->
            val key = m.groupValues[1]
            if (key.isNotEmpty()) "$key = ${m.groupValues[2]}"      // key=value token
            else "(${m.groupValues[3]})"                             // parenthesised group
        }.toList()
        return parts.takeIf { it.isNotEmpty() }
    }

    /** `key=value` tokens and parenthesised groups inside an Intent block. */
    private val INTENT_PART = Regex("""(\w+)=(\S+)|\(([^)]*)\)""")
}
