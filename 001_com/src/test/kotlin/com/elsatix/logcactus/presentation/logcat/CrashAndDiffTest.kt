/*
 * Tests CrashTracker and SessionDiff on entries built by e, which default to ERROR lines from
 * AndroidRuntime, pid 4321, in com.example.app. crash lays out one Java crash as four consecutive
 * entries, one millisecond apart.
 */
package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CrashAndDiffTest {
    private fun e(ts: Long, msg: String, tag: String = "AndroidRuntime", pid: Int = 4321, level: String = "ERROR") =
        LogEntry(ts, level, tag, pid, "com.example.app", "com.example.app", msg)

    /** A Java crash as AndroidRuntime logs it, one entry per line. */
    private fun crash(ts: Long, exception: String, frame: String) =
        listOf("FATAL EXCEPTION: main", "Process: com.example.app, PID: 4321", exception, "\tat $frame").mapIndexed { i, m -> e(ts + i, m) }

    @Test
    fun crashesAreGroupedBySignature() {
        val tracker = CrashTracker()
        val first = crash(1000, "java.lang.IllegalStateException: boom", "com.example.app.Main.onCreate(Main.kt:42)")
        tracker.feed(first)
        val signal = "Fatal signal 11 (SIGSEGV), code 1, fault addr 0x0 in tid 4400 (worker), pid 4400 (com.example.app)"
        tracker.feed( // the buffer grew: only the entries after `first` are new
            first + crash(2000, "java.lang.IllegalStateException: boom again", "com.example.app.Main.onCreate(Main.kt:43)") +
                crash(3000, "java.lang.OutOfMemoryError: heap", "java.util.Arrays.copyOf(Arrays.java:1)") +
                e(3500, "GC freed 1MB", tag = "art") + // another tag from the crashing pid ends that stack
                e(4000, "ANR in com.example.app (com.example.app/.Main)", tag = "ActivityManager", pid = 100) +
                e(5000, signal, tag = "libc", pid = 4400) + e(5001, signal, tag = "libc", pid = 4400),
        )
        // Groups come newest first; both IllegalStateExceptions form one group of count 2 titled
        // by the first message, the re-fed first crash is not counted again, and the doubled
        // native signal counts once.
        assertEquals(
            listOf(
                "NATIVE 1 $signal", "ANR 1 ANR in com.example.app (com.example.app/.Main)",
                "JAVA 1 java.lang.OutOfMemoryError: heap", "JAVA 2 java.lang.IllegalStateException: boom",
            ),
            tracker.groups().map { "${it.kind} ${it.count} ${it.title}" },
        )
    }

    @Test
    fun diffListsNewAndGoneErrorsTagsAndCrashes() {
        val baseline = listOf(e(1, "timeout after 30 ms", "Net"), e(2, "locked 3 times", "Db"), e(3, "bye", "Old", level = "INFO"))
        val current = listOf(
            e(1, "timeout after 45 ms", "Net"), e(2, "open failed 0x1f", "Cam"), e(3, "open failed 0x20", "Cam"),
            e(4, "retry 2", "Net", level = "WARN"),
        ) + crash(10, "java.lang.IllegalStateException: boom", "com.example.app.Main.onCreate(Main.kt:42)")
        val diff = SessionDiff.compute(baseline, current)
        assertEquals(5, diff.newErrors.size) // Cam, then the crash's four lines
        // Numbers, hex such as 0x1f included, become #, so the two Cam lines share one signature
        // of count 2, and the Net timeouts of 30 and 45 ms match and are neither new nor gone.
        assertEquals(listOf("Cam: open failed #" to 2, "AndroidRuntime: FATAL EXCEPTION: main" to 1), diff.newErrors.take(2))
        assertEquals(listOf("Db: locked # times" to 1), diff.goneErrors)
        assertEquals(listOf("java.lang.IllegalStateException: boom" to 1) to emptyList(), diff.newCrashes to diff.goneCrashes)
        // Tags are compared across all levels, so Old is gone though its line was INFO, while Net
        // appears in both.
        assertEquals(listOf("AndroidRuntime", "Cam") to listOf("Db", "Old"), diff.newTags to diff.goneTags)

        val md = SessionDiff.toMarkdown(diff, "before", "now")
        // The counts are 3 baseline lines, and 4 lines plus the crash's 4 make 8.
        assertTrue(md.startsWith("## now compared with before\n\nLines: 3 in before, 8 in now\n"), md)
        assertTrue("\n### Gone errors (1)\n- `Db: locked # times` ×1\n" in md, md)
        assertTrue("\n### New crashes (1)\n- java.lang.IllegalStateException: boom ×1\n\n### Gone crashes (0)\n- none\n" in md, md)
    }
}
