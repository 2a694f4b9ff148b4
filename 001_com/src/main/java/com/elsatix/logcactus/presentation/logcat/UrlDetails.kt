/*
 * Finds long http and https URLs in a log message and splits each into its address and one decoded
 * line per query parameter, while building a shortened head text. expansion scans left to right,
 * using nextUrlStart to locate a scheme, urlEnd to find where the URL stops and decode for each
 * key and value, after repeating the cheap mayContainUrl gate. Nothing is kept between calls.
 */
package com.elsatix.logcactus.presentation.logcat

import java.net.URLDecoder

/** Folds long URLs in a row into `base?...` plus one `key = value` line per parameter. */
object UrlDetails {
    /** Minimum length of a URL worth folding. */
    private const val MIN_LENGTH = 120
    /**
     * Parameters beyond the first 300 of a URL are left out of the detail lines.
     */
    private const val MAX_PARAMS = 300

    /**
     * head is the message with each folded query replaced by "?…", lines hold every folded URL's
     * address followed by its parameters, and start is the message index of the first folded URL's
     * '?'.
     */
    class Expansion(val head: String, val lines: List<String>, val start: Int)

    /** Cheap pre-check before the full scan. */
    fun mayContainUrl(message: String): Boolean =
        message.length >= MIN_LENGTH && message.contains("://") && message.contains('?')

    fun expansion(message: String): Expansion? {
        if (!mayContainUrl(message)) {
            return null
        }
        val head = StringBuilder()
        val lines = ArrayList<String>()
        /**
         * Turns true only for a URL of at least MIN_LENGTH chars whose '?' is followed by
         * something; without one, null is returned even when shorter URLs exist.
         */
        var found = false
        var firstStart = -1
        var i = 0
        while (i < message.length) {
            val start = nextUrlStart(message, i)
            if (start < 0) {
                head.append(message, i, message.length)
                break
            }
            val end = urlEnd(message, start)
            val url = message.substring(start, end)
            val q = url.indexOf('?')
            head.append(message, i, start)
            if (url.length >= MIN_LENGTH && q > 0 && q < url.length - 1) {
                found = true
                if (firstStart < 0) {
                    firstStart = start + q
                }
                head.append(url.substring(0, q)).append("?…")
                lines.add(url.substring(0, q))
                url.substring(q + 1)
                    .split('&')
                    .filter { it.isNotEmpty() }
                    .take(MAX_PARAMS)
                    .forEach { param ->
                        val eq = param.indexOf('=')
                        val key = decode(if (eq < 0) param else param.substring(0, eq))
                        // A parameter without '=' is listed with an empty value; empty pieces from
                        // "&&" were filtered out before.
                        val value = if (eq < 0) "" else decode(param.substring(eq + 1))
                        lines.add("  $key = $value")
                    }
            } else {
                head.append(url)
            }
            i = end
        }
        return if (found) Expansion(head.toString(), lines, firstStart) else null
    }

    private fun nextUrlStart(s: String, from: Int): Int {
        var idx = s.indexOf("://", from)
        while (idx >= 0) {
            var b = idx
            while (b > from && s[b - 1].isLetter()) {
                b--
            }
            val scheme = s.substring(b, idx)
            if (scheme.equals("http", true) || scheme.equals("https", true)) {
                return b
            }
            idx = s.indexOf("://", idx + 3)
        }
        return -1
    }

    private fun urlEnd(s: String, start: Int): Int {
        var depth = 0
        var i = start
        while (i < s.length) {
            val c = s[i]
            if (c.isWhitespace() || c == '"' || c == '\'' || c == '<' || c == '>') {
                break
            }
            if (c == '[') {
                depth++
            }
            if (c == ']') {
                if (depth == 0) {
                    break
                }
                depth--
            }
            i++
        }
        return i
    }

    // Falls back to the raw text when it isn't valid URL encoding.
    private fun decode(text: String): String =
        try {
            // URLDecoder also turns '+' into a space.
            URLDecoder.decode(text, Charsets.UTF_8)
        } catch (e: Throwable) {
            text
        }
}
