/*
 * Checks the on-disk formats: the session file, the view settings properties and the logcat UI
 * preferences properties. Each test saves through the store, reads the data back, and then
 * hand-edits the file. Those edits show what loading does with foreign, out-of-range or malformed
 * content. All files go under one temporary directory held by the test instance.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatUiPreferences
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PersistenceTest {
    private val dir = Files.createTempDirectory("persist")

    @Test
    fun sessionRoundTripEscapesFieldsKeepsMetaAndRejectsOtherFiles() {
        val file = dir.resolve("a.logcactus").toFile()
        // The first entry packs tabs, a newline, a carriage return and backslashes into its
        // fields, ending on a lone backslash, so escaping must be reversible for each.
        val entries = listOf(
            LogEntry(1, "ERROR", "Tag\tX", 42, "proc\\name", "com.example.app", "C:\\new\\tmp\tcol\nline2\r\\\\end\\"),
            LogEntry(2, "INFO", "T", 0, "", "", "plain"),
        )
        // Meta values that are blank or null disappear on the way back, as the next assertion
        // shows; only device survives, with its tab, newline and backslash intact.
        SessionFile.write(file, mapOf("device" to "Pixel\t7\n\\x", "blank" to " ", "none" to null), entries)
        val session = assertNotNull(SessionFile.read(file))
        assertEquals(mapOf("device" to "Pixel\t7\n\\x"), session.meta)
        assertEquals(entries, session.entries)
        // A file whose first line is not the session header reads as null, even though the next
        // line looks like an entry.
        file.writeText("hello\n1\tERROR\tT\t1\tp\tq\tm\n")
        assertNull(SessionFile.read(file))
    }

    @Test
    fun sessionReadKeepsTheNewest200000Entries() {
        val file = dir.resolve("big.logcactus").toFile()
        // 200,001 entries with timestamps 0 to 200000.
        SessionFile.write(file, mapOf("app" to "x"), List(200_001) { LogEntry(it.toLong(), "I", "T", 1, "m") })
        val session = assertNotNull(SessionFile.read(file))
        // Reading keeps the last 200,000, so timestamp 0 is dropped and the first kept entry has
        // timestamp 1.
        assertEquals(200_000 to 1L, session.entries.size to session.entries.first().timestamp)
        // The number of dropped entries is reported in meta under truncatedEntries.
        assertEquals(mapOf("app" to "x", "truncatedEntries" to "1"), session.meta)
    }

    @Test
    fun viewSettingsRoundTripClampAndKeepOutsideEdits() {
        val file = dir.resolve("conf/view.properties")
        val store = ViewSettingsStore(file)
        // A missing file loads as null here, unlike the preferences store below.
        assertNull(store.load())
        val mine = ViewSettings(showTag = false, processWidth = 40, fontSize = 20, hideDuplicateTags = true)
        store.save(mine)
        assertEquals(mine, store.load())
        // A value edited in the file meanwhile survives saving an unrelated change.
        Files.writeString(file, Files.readString(file).replace("fontSize=20", "fontSize=18"))
        // The hand-edited fontSize=18 is kept while the wrapLines change is written.
        store.saveChanged(mine, mine.copy(wrapLines = false))
        assertEquals(mine.copy(fontSize = 18, wrapLines = false), store.load())
        // Out-of-range numbers are clamped (fontSize 99 to 24, timeWidth 1 to 6) and unparsable
        // values fall back to their defaults.
        Files.writeString(file, "fontSize=99\ntimeWidth=1\ntagWidth=wide\nshowTime=nope\n")
        assertEquals(ViewSettings(timeWidth = 6, fontSize = 24), store.load())
    }

    @Test
    fun preferencesRoundTripAndFallbacks() {
        val file = dir.resolve("prefs/preferences.properties")
        val store = FilePreferencesStore(file)
        // With no file yet, load returns the defaults.
        assertEquals(LogcatUiPreferences.defaults(), store.load())
        // 4L shl 20 is 4 MiB, 4,194,304 bytes.
        val prefs = LogcatUiPreferences("WARN", "Mine", "tag:A | msg:b=c", false, true, 4L shl 20)
        store.save(prefs)
        assertEquals(prefs, store.load())
        // A blank minLevel, an empty regex and a 1000-byte buffer all fall back to defaults, while
        // query=q is kept.
        Files.writeString(file, "minLevel= \nregex=\nbufferBytes=1000\nquery=q\n")
        assertEquals(LogcatUiPreferences.defaults().copy(query = "q"), store.load())
    }
}
