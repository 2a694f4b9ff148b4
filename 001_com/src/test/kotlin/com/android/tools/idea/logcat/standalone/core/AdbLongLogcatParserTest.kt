/*
 * Tests AdbLongLogcatParser by feeding text line by line to acceptLine and flattening what each
 * call returns: a bracketed header starts an entry, each following non-empty line becomes its own
 * entry with the header's level, tag and pid, and lines before any header are dropped.
 */
package com.android.tools.idea.logcat.standalone.core

import kotlin.test.Test
import kotlin.test.assertEquals

class AdbLongLogcatParserTest {
    private fun parse(text: String): List<LogEntry> {
        val parser = AdbLongLogcatParser()
        return text.split('\n').flatMap(parser::acceptLine)
    }

    @Test
    fun headersStartEntriesAndEveryLineIsOneEntry() {
        val entries = parse(
            "--------- beginning of main\n" +
                "[ 05-14 10:23:45.123  1234: 5678 I/ActivityManager ]\r\n" +
                "Start proc 4321:com.example.app\r\n" +
                "second line\n" +
                "\n" +
                "[ 05-14 10:23:46.000  4321: 4321 W/My Tag ]\n" +
                "careful\n",
        )
        assertEquals(
            listOf(
                Triple("INFO", "ActivityManager", "Start proc 4321:com.example.app"),
                Triple("INFO", "ActivityManager", "second line"),
                Triple("WARN", "My Tag", "careful"),
            ),
            entries.map { Triple(it.level, it.tag, it.message) },
        )
        assertEquals(listOf(1234, 1234, 4321), entries.map { it.pid })
        // The second header is 877 ms after the first, and adding back the first header's 123 ms
        // gives exactly 1000.
        assertEquals(1_000L, entries[2].timestamp - entries[0].timestamp + 123)
    }

    @Test
    fun linesBeforeAnyHeaderAreDropped() {
        assertEquals(emptyList(), parse("orphan line\n[ not a header ]"))
    }

    @Test
    fun fatalLinesStayVisibleAtVerbose() {
        val entries = parse("[ 05-14 10:23:45.123  1: 1 F/libc ]\nFatal signal 11")
        // The `F` level is read as ASSERT, which still passes a VERBOSE threshold.
        assertEquals("ASSERT", entries.single().level)
        val shown = LogcatFilterEngine().filter(entries, LogcatFilterCriteria("VERBOSE", "", false, false))
        assertEquals(entries, shown)
    }
}
