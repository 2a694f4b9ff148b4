/*
 * Colours a filter query as it is typed. highlightFilter scans the text left to right. It emits
 * parenthesis, '!' and '&'/'|' spans itself and hands every other word to lexWord, which splits
 * off an optional negation, a key, an operator and a colon, then passes the value to addValue to
 * be cut around quotes. filterOutputTransformation reruns the scan every time it transforms the
 * text and maps each span's role to a style built once per light/dark theme.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Keys the filter language understands. */
private val KNOWN_KEYS = setOf(
    "tag", "level", "is", "message", "line", "process", "package", "app", "name", "age",
)

/**
 * Tokenises a query into role-tagged spans. A word is either a `key[op]:value` atom (when `key` is a
 * known filter key; only the first colon splits key from value, so `tag:foo:bar` has value `foo:bar`)
 * or a plain value term.
 *
 * Spans never overlap and lie in query order. On invalid or partial input this just degrades (unknown
 * words tint as values/quoted), it never throws.
 */
fun highlightFilter(text: String): List<FilterSpan> {
    val out = mutableListOf<FilterSpan>()
    var i = 0
    val n = text.length
    while (i < n) {
        val c = text[i]
        when {
            c.isWhitespace() -> i++
            c == '(' || c == ')' -> { out.add(FilterSpan(FilterRole.PAREN, i, i + 1)); i++ }
            c == '!' -> { out.add(FilterSpan(FilterRole.LOGIC, i, i + 1)); i++ }
            c == '&' || c == '|' -> {
                // Only a repeat of the same character doubles, so "&&" is one two-char span while
                // "&|" yields two one-char spans.
                val len = if (i + 1 < n && text[i + 1] == c) 2 else 1
                out.add(FilterSpan(FilterRole.LOGIC, i, i + len))
                i += len
            }
            else -> i = lexWord(text, i, out)
        }
    }
    return out
}

/** Lexes one word at [start]; returns the index to resume scanning from. */
private fun lexWord(text: String, start: Int, out: MutableList<FilterSpan>): Int {
    val n = text.length
    var i = start
    // Stays -1 unless the word starts with a negating '-'.
    var negationIndex = -1
    // A leading '-' negates only when a non-space char follows.
    if (text[i] == '-' && i + 1 < n && !text[i + 1].isWhitespace()) {
        negationIndex = i
        i++
    }
    val wordStart = i
    var colon = -1
    var quoted = false
    // Inside quotes, whitespace and operator characters do not end the word, so `message:"a b"`
    // stays one word; an unterminated quote runs to the end of the text.
    while (i < n) {
        val c = text[i]
        if (quoted) {
            if (c == '"') quoted = false
            i++
            continue
        }
        when {
            c == '"' -> { quoted = true; i++ }
            c.isWhitespace() || c == '&' || c == '|' || c == '(' || c == ')' || c == '!' -> break
            c == ':' -> { if (colon < 0) colon = i; i++ }
            else -> i++
        }
    }
    if (negationIndex >= 0) out.add(FilterSpan(FilterRole.NEGATION, negationIndex, negationIndex + 1))
    // The key is lowercased before lookup and trailing '~'/'=' are dropped, so `TAG~:x` is an
    // atom; an empty key such as `:x` never matches and is coloured as a value.
    val atom = colon > 0 && KNOWN_KEYS.contains(text.substring(wordStart, colon).trimEnd('~', '=').lowercase())
    if (!atom) {
        addValue(text, wordStart, i, out)
    } else {
        val key = text.substring(wordStart, colon)
        // For `tag~=:foo` at 0, colon is 5, key is "tag~=", op is 2 and keyEnd is 3, giving KEY
        // [0,3), OPERATOR [3,5), OPERATOR [5,6) and a value from 6.
        val op = key.length - key.trimEnd('~', '=').length
        val keyEnd = colon - op
        out.add(FilterSpan(FilterRole.KEY, wordStart, keyEnd))
        if (op > 0) out.add(FilterSpan(FilterRole.OPERATOR, keyEnd, colon))
        out.add(FilterSpan(FilterRole.OPERATOR, colon, colon + 1)) // the ':' separating key from value
        addValue(text, colon + 1, i, out)
    }
    return i
}

/** Emits [start, end) as value spans, split around quoted segments. */
private fun addValue(text: String, start: Int, end: Int, out: MutableList<FilterSpan>) {
    var seg = start
    var quoted = false
    // The quote characters belong to the QUOTED span, so `a"b"c` at 0..5 yields VALUE [0,1),
    // QUOTED [1,4), VALUE [4,5).
    for (j in start until end) {
        if (text[j] != '"') continue
        if (!quoted) {
            if (j > seg) out.add(FilterSpan(FilterRole.VALUE, seg, j))
            seg = j
            quoted = true
        } else {
            out.add(FilterSpan(FilterRole.QUOTED, seg, j + 1))
            seg = j + 1
            quoted = false
        }
    }
    // An unclosed quote colours the rest as QUOTED, and an empty range such as the value of `tag:`
    // adds nothing.
    if (seg < end) out.add(FilterSpan(if (quoted) FilterRole.QUOTED else FilterRole.VALUE, seg, end))
}

/**
 * The filter field's [OutputTransformation], colouring each span by its role. Colours are keyed off
 * IntelliJ's global editor scheme with a theme-aware fallback, and are rebuilt when the theme switches
 * between light and dark.
 */
@Composable
fun filterOutputTransformation(): OutputTransformation {
    val dark = JewelTheme.isDark
    // Because the key is only `dark`, colours and styles are rebuilt when the theme flips between
    // light and dark, not on other editor-scheme changes.
    return remember(dark) {
        val scheme = EditorColorsManager.getInstance().globalScheme
        // Each fallback is an ARGB long, used only when the global scheme has no foreground for
        // that attribute key.
        val keyword = colorFor(scheme, "DEFAULT_KEYWORD", if (dark) 0xFFCF8E6D else 0xFF0033B3)
        val string = colorFor(scheme, "DEFAULT_STRING", if (dark) 0xFF6AAB73 else 0xFF067D17)
        val operation = colorFor(scheme, "DEFAULT_OPERATION_SIGN", if (dark) 0xFFBCBEC4 else 0xFF000000)
        val number = colorFor(scheme, "DEFAULT_NUMBER", if (dark) 0xFF2AACB8 else 0xFF1750EB)

        val styles = mapOf(
            FilterRole.KEY to SpanStyle(color = keyword, fontWeight = FontWeight.SemiBold),
            FilterRole.OPERATOR to SpanStyle(color = operation),
            FilterRole.NEGATION to SpanStyle(color = keyword),
            FilterRole.LOGIC to SpanStyle(color = keyword, fontWeight = FontWeight.SemiBold),
            FilterRole.PAREN to SpanStyle(color = operation),
            FilterRole.VALUE to SpanStyle(color = number),
            FilterRole.QUOTED to SpanStyle(color = string),
        )
        OutputTransformation {
            // The whole text is re-lexed on each run, and span offsets index this same string, so
            // each addStyle range lies within it.
            val text = asCharSequence().toString()
            for (span in highlightFilter(text)) {
                // A role missing from the map is simply left unstyled rather than failing.
                styles[span.role]?.let { addStyle(it, span.start, span.end) }
            }
        }
    }
}

/** The editor-scheme foreground for [key], or [fallback] when the scheme has none. */
private fun colorFor(scheme: EditorColorsScheme, key: String, fallback: Long): Color {
    val fg = scheme.getAttributes(TextAttributesKey.find(key))?.foregroundColor
        ?: return Color(fallback)
    // Compose's Int constructor takes 0–255 channels, matching the AWT colour's component getters.
    return Color(fg.red, fg.green, fg.blue, fg.alpha)
}
