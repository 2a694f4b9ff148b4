package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Light syntax highlighting for a JSON snippet — string keys, string values,
 * numbers, true/false/null. Works line by line without parsing, so lines that
 * are not strict JSON are still shown.
 */
object JsonHighlight {

    private val NUMBER = Regex("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")

    /**
     * One styled line: literal [prefix], then [line] with the JSON syntax
     * spans. With [charSp] > 0 the continuation lines hang-indent under the
     * value ([charSp] is the width of one character).
     */
    fun line(
        prefix: String,
        line: String,
        colors: JsonColors,
        charSp: Float = 0f,
    ): AnnotatedString = buildAnnotatedString {
        if (charSp > 0f) {
            val indent = line.takeWhile { it == ' ' } // kept literal below
            val hang = (prefix.length + indent.length + 2) * charSp // +2 slack
            pushStyle(
                ParagraphStyle(
                    textIndent = TextIndent(firstLine = 0.sp, restLine = hang.sp),
                ),
            )
        }
        append(prefix)
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '"' -> {
                    var j = i + 1
                    while (j < line.length && line[j] != '"') {
                        j += if (line[j] == '\\') 2 else 1
                    }
                    val end = (j + 1).coerceAtMost(line.length)
                    // A string directly followed by ':' is an object key.
                    var k = end
                    while (k < line.length && line[k] == ' ') k++
                    val isKey = k < line.length && line[k] == ':'
                    withStyle(SpanStyle(color = if (isKey) colors.key else colors.string)) {
                        append(line, i, end)
                    }
                    i = end
                }
                c == '-' || c.isDigit() -> {
                    val m = NUMBER.matchAt(line, i)
                    if (m != null) {
                        withStyle(SpanStyle(color = colors.number)) { append(m.value) }
                        i += m.value.length
                    } else {
                        append(c); i++
                    }
                }
                line.startsWith("true", i) || line.startsWith("false", i) ||
                    line.startsWith("null", i) -> {
                    val n = if (line.startsWith("false", i)) 5 else 4
                    withStyle(SpanStyle(color = colors.keyword)) { append(line, i, i + n) }
                    i += n
                }
                else -> { append(c); i++ }
            }
        }
    }
}
