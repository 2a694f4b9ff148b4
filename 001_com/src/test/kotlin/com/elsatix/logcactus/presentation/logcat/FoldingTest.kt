/*
 * Tests StackFolder and CanvasFolder on one entry list: an exception line, five frame lines, a
 * JSON payload line and three frames too few to fold. Folding turns a run of frames into one
 * summary row and expands payloads into the detail rows from RowDetails.expand. Toggling an entry
 * opens its stack, and both folders are checked against such a toggle set.
 */
package com.elsatix.logcactus.presentation.logcat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.logcat.standalone.core.LogEntry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FoldingTest {
    private val json = "payload {\"a\":1,\"b\":[2,3]}"
    private val frames = listOf("\tat a.B.one(B.kt:1)", "\tat a.B.two(B.kt:2)", "\tat a.B.three(B.kt:3)", "\tat a.B.four(B.kt:4)", "\t... 3 more")
    private val short = listOf("\tat c.D.one(D.kt:1)", "\tat c.D.two(D.kt:2)", "\tat c.D.three(D.kt:3)") // too few to fold
    /**
     * Indices are 0 for the head, 1 to 5 for frames, 6 for the payload and 7 to 9 for the short
     * frames.
     */
    private val entries = (listOf("java.lang.IllegalStateException: boom") + frames + json + short)
        .mapIndexed { i, m -> LogEntry(i.toLong(), "ERROR", "Main", 1, m) }
    private val head = entries[0].message
    private val details = RowDetails.expand(json)!!

    @Test
    fun stackFolderFoldsFrameRunsExpandsPayloadsAndRestoresPlainText() {
        val rows = entries.map { RenderedLine(AnnotatedString("10:00 E Main: ${it.message}"), it.message, Color.Red, "ERROR", Color.Red, Color.White, it) }
        val original = rows.map { it.text.text }
        val folder = StackFolder()

        val folded = folder.fold(rows, foldStacks = true, isExpanded = { false }, anyExpanded = false, autoDetails = true)
        // The five frames become one summary row and the payload splits into its prefix plus
        // detail lines, yet plainLines still gives back the original text.
        assertEquals(listOf(head, "▸ 5 stack frames", "payload ") + details + short, folded.map { it.message })
        assertEquals(original, StackFolder.plainLines(folded))

        // Marking the first frame expanded opens the run, and with autoDetails not given the
        // payload stays one plain row.
        val opened = folder.fold(rows, foldStacks = true, isExpanded = { it === entries[1] }, anyExpanded = true)
        assertEquals(listOf(head, "▾ hide 5 stack frames") + frames + json + short, opened.map { it.message })
        assertEquals(original, StackFolder.plainLines(opened))
    }

    @Test
    fun anExpandedUrlRowInTheListKeepsTheTextAfterTheUrl() {
        val e = LogEntry(0, "INFO", "Net", 1, "GET https://h.example/p?" + (1..20).joinToString("&") { "key$it=v$it" } + " took 340 ms")
        val row = RenderedLine(AnnotatedString("10:00 I Net: ${e.message}"), e.message, Color.Red, "INFO", Color.Red, Color.White, e)
        val head = StackFolder().fold(listOf(row), foldStacks = true, isExpanded = { false }, anyExpanded = false, autoUrls = true).first()
        // A long URL query is shortened to `?…` while the text after the URL is kept.
        assertEquals("10:00 I Net: GET https://h.example/p?… took 340 ms", head.text.text)
    }

    @Test
    fun canvasFolderFoldsStacksAndJsonAndKeepsItemIdentity() {
        val folder = CanvasFolder()
        fun fold(toggled: Set<LogEntry> = emptySet(), collapsed: (LogEntry) -> Set<Int>? = { null }) =
            folder.fold(entries, true, { it in toggled }, toggled.isNotEmpty(), autoDetails = true, collapsed = collapsed)
        fun describe(items: List<CanvasItem>) = items.map {
            when (it.kind) {
                CanvasItem.Kind.STACK -> "STACK ${it.hidden.size} ${it.expanded}"
                CanvasItem.Kind.DETAIL -> "DETAIL ${it.line}${if (it.collapsed) " collapsed" else ""}"
                else -> "${it.kind} ${it.entry.message}"
            }
        }
        val start = listOf("ENTRY $head", "STACK 5 false", "HEAD $json")
        val tail = short.map { "ENTRY $it" }

        val items = fold()
        assertEquals(start + details.map { "DETAIL $it" } + tail, describe(items))
        // A second fold of the same input returns the very same item objects, checked with ===.
        assertTrue(items.zip(fold()).all { (a, b) -> a === b }, "a refold reuses the same items")
        // Collapsing detail index 0 of the payload entry shows the whole JSON as one collapsed `{
        // … }` row.
        assertEquals(start + "DETAIL { … } collapsed" + tail, describe(fold(collapsed = { if (it === entries[6]) setOf(0) else null })))
        // A toggle opens the stack and turns the auto-expanded payload back into a plain row.
        assertEquals(
            listOf("ENTRY $head", "STACK 5 true") + frames.map { "ENTRY $it" } + "ENTRY $json" + tail,
            describe(fold(toggled = setOf(entries[1], entries[6]))),
        )
    }
}
