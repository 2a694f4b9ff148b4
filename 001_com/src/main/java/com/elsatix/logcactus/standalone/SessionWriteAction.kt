package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogEntry

import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * Writes a complete session: a version header, every non-blank meta entry as a
 * `#key=value` line, then one tab-separated line per log entry.
 */
internal class SessionWriteAction(
  private val meta: Map<String, String>,
  private val entries: List<LogEntry>,
) : (OutputStream) -> Unit {
  override fun invoke(out: OutputStream) {
    val w = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8), 8192)
    w.write("#logcactus-session 1"); w.newLine()
    meta.forEach { (k, v) ->
      if (v.isNotBlank()) { w.write("#${k.filter { it.isLetterOrDigit() || it == '_' }}=${SessionFile.escape(v)}"); w.newLine() }
    }
    entries.forEach { e ->
      w.write(
        listOf(
          e.timestamp.toString(), e.level, e.tag, e.pid.toString(),
          e.processName, e.packageName, e.message,
        ).joinToString("\t") { s -> SessionFile.escape(s) },
      )
      w.newLine()
    }
    w.flush()
  }
}
