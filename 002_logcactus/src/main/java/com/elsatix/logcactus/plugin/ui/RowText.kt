/*
 * Builds the styled text shown for each log row, and the plain text copied from a selection of
 * rows. columnsLength adds up the same widths that rowDisplay appends for an entry row's metadata
 * columns. JSON detail rows use it so they line up under the message column. rowDisplay chooses
 * its styling by row kind. selectedText slices the already rendered row texts.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.elsatix.logcactus.plugin.LogcatSession
import com.elsatix.logcactus.presentation.logcat.compose.JsonHighlight
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jetbrains.jewel.foundation.theme.JewelTheme

private val DATE_TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

const val JSON_PREFIX = "      "
const val JSON_MIN_PREFIX = 3

@Composable
fun rememberPalette(): Palette = Palette(
  levels = LogLevel.entries.associateWith { levelColors(it) },
  dim = JewelTheme.globalColors.text.info,
  dark = JewelTheme.isDark,
  accent = JewelTheme.globalColors.outlines.focused,
)

/**
 * Any format other than "EPOCH" or "DATE_TIME" falls back to time only, in the system default
 * zone.
 */
private fun timestampText(ts: Long, format: String): String = when (format) {
  "EPOCH" -> ts.toString()
  "DATE_TIME" -> DATE_TIME.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))
  else -> TIME.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))
}

/** Length of the metadata columns (timestamp…level), everything up to and including the message
 *  gap. */
fun columnsLength(entry: LogEntry, session: LogcatSession): Int {
  var n = 0
  // The +2 counts the two spaces rowDisplay appends after the timestamp.
  if (session.showTimestamp) n += timestampText(entry.timestamp, session.timestampFormat).length + 2
  // The pid column is padded to at least 6 characters plus one space: pid 1234 gives 7, pid
  // 1234567 gives 8.
  if (session.showPid) n += maxOf(6, entry.pid.toString().length) + 1
  if (session.showTag) n += session.tagWidth + 1
  if (session.showPackage) n += session.packageWidth + 1
  // The badge is shortName with a space on each side plus one trailing space, so "E" counts 1+3=4.
  if (session.showLevel) n += LogLevel.fromString(entry.level).shortName.length + 3
  return n
}

/** Indent of JSON detail rows: the metadata column width, but never less than [JSON_MIN_PREFIX]. */
fun jsonPrefixLength(entry: LogEntry, session: LogcatSession): Int =
  columnsLength(entry, session).coerceAtLeast(JSON_MIN_PREFIX)

/**
 * The result is always exactly width characters. "ActivityManager" at width 8 becomes "Activit…",
 * and shorter text is padded with spaces.
 */
private fun fit(text: String, width: Int): String =
  if (text.length > width) text.take(width - 1) + "…" else text.padEnd(width)

/**
 * The single styling pass for one displayed row. [hideTag] renders the tag slot blank (same-tag
 * grouping).
 */
fun rowDisplay(
  row: Row,
  session: LogcatSession,
  hideTag: Boolean,
  p: Palette,
  // passed through to the JSON highlighter for wrapped rows; 0 when nothing wraps
  wrapCharSp: Float = 0f,
): AnnotatedString {
  val entry = row.entry
  val level = LogLevel.fromString(entry.level)
  val colors = p.levels.getValue(level)
  return buildAnnotatedString {
    when (row) {
      is Row.Stack -> withStyle(SpanStyle(color = p.dim)) {
        // first() requires hidden to be non-empty. Only the first hidden frame's message appears
        // in the summary.
        append("${row.hidden.size} stack frames — ${row.hidden.first().message.trim()}")
      }
      is Row.Detail -> if (row.json) {
        // message color as the base, the highlighter's own span and paragraph styles on top
        val hl = JsonHighlight.line(" ".repeat(jsonPrefixLength(entry, session)), row.text, p.json, wrapCharSp)
        withStyle(SpanStyle(color = colors.messageFg)) { append(hl.text) }
        // These spans are added after the base color span, so the highlighter's colors cover the
        // message color.
        hl.spanStyles.forEach { addStyle(it.item, it.start, it.end) }
        hl.paragraphStyles.forEach { addStyle(it.item, it.start, it.end) }
      } else {
        // plain row, indented by a fixed prefix
        withStyle(SpanStyle(color = colors.messageFg)) { append(JSON_PREFIX); append(row.text) }
      }
      is Row.Entry -> {
        if (session.showTimestamp) {
          withStyle(SpanStyle(color = p.dim)) {
            append(timestampText(entry.timestamp, session.timestampFormat))
            append("  ")
          }
        }
        if (session.showPid) withStyle(SpanStyle(color = p.dim)) {
          append(entry.pid.toString().padEnd(6))
          append(' ')
        }
        // When hideTag is set, fit still pads the blank to tagWidth, so the package, level and
        // message columns stay aligned.
        if (session.showTag) withStyle(SpanStyle(color = tagColor(entry.tag, p.dark))) {
          append(fit(if (hideTag) "" else entry.tag, session.tagWidth))
          append(' ')
        }
        if (session.showPackage) withStyle(SpanStyle(color = p.dim)) {
          append(fit(entry.packageName, session.packageWidth))
          append(' ')
        }
        if (session.showLevel) {
          withStyle(SpanStyle(color = colors.badgeFg, fontWeight = FontWeight.Bold, background = colors.badgeBg)) {
            append(" ${level.shortName} ")
          }
          append(' ')
        }
        // headText replaces the full message when present.
        withStyle(SpanStyle(color = colors.messageFg)) { append(row.headText ?: entry.message) }
      }
    }
  }
}

/** Text covered by [sel] across [rows], one line per row. An unexpanded stack row expands into
 *  the frames it summarizes, but only when the selection covers the whole row. */
fun selectedText(rows: List<Row>, texts: (Int) -> String, sel: Selection): String {
  val out = ArrayList<String>()
  // The end row is clamped to the last row, so a selection reaching past the list does not index
  // out of range.
  for (i in sel.startRow..minOf(sel.endRow, rows.lastIndex)) {
    val text = texts(i)
    // A row whose range comes back null adds no line at all.
    val r = sel.rangeIn(i, text.length) ?: continue
    val row = rows[i]
    when {
      // The selection covers the whole row when it runs from index 0 to the last character. r.last
      // >= 0 excludes empty text. The summary is then replaced by the hidden frames' messages, one
      // per line.
      row is Row.Stack && !row.expanded && r.first == 0 && r.last + 1 == text.length && r.last >= 0 ->
        out.addAll(row.hidden.map { it.message })
      // An empty range still adds an empty line, so the copied text keeps one line per covered
      // row.
      r.isEmpty() -> out.add("")
      else -> out.add(text.substring(r.first, r.last + 1))
    }
  }
  return out.joinToString("\n")
}
