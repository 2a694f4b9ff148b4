/*
 * Tests that LogcatFilterEngine applies a minimum level and a query together, and how LogLevel
 * ranks level names.
 */
package com.android.tools.idea.logcat.standalone.core

import kotlin.test.Test
import kotlin.test.assertEquals

class LogcatFilterEngineTest {
    /**
     * Six entries whose pid equals their index, where even indices run in com.mine and levels mix
     * full names with single letters.
     */
    private val entries = listOf("VERBOSE", "D", "INFO", "WARN", "E", "ASSERT").mapIndexed { i, level ->
        LogEntry(i.toLong(), level, "T$i", i, if (i % 2 == 0) "com.mine" else "com.other", "com.x", "message $i")
    }

    @Test
    fun levelThresholdAndQueryCombine() {
        val engine = LogcatFilterEngine()
        // A `warn` threshold keeps WARN, E and ASSERT, which are pids 3 to 5.
        assertEquals(listOf(3, 4, 5), engine.filter(entries, LogcatFilterCriteria("warn", "", false, false)).map { it.pid })
        assertEquals(listOf(2, 4), engine.filter(entries, LogcatFilterCriteria("I", "process=:com.mine", false, false)).map { it.pid })
        assertEquals(listOf(1, 3), engine.filter(entries, LogcatFilterCriteria("D", "message~:[13]$", false, false)).map { it.pid })
    }

    @Test
    fun unknownLevelsRankBelowEveryThreshold() {
        assertEquals(LogLevel.UNKNOWN, LogLevel.fromString("X"))
        assertEquals(false, LogLevel.isAtLeast("X", "VERBOSE"))
        // Level names are accepted in any case: `a` against `error` is true.
        assertEquals(true, LogLevel.isAtLeast("a", "error"))
    }
}
