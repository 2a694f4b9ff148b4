/*
 * Pins the exact Markdown that BugReport.build produces from a fixed time, device details, app
 * version, filter query, minimum level, log lines and a label for the lines.
 */
package com.elsatix.logcactus.presentation.logcat

import com.elsatix.logcactus.standalone.AppVersion
import com.elsatix.logcactus.standalone.DeviceInfo
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals

class BugReportTest {
    private val now = ZonedDateTime.of(2024, 5, 14, 10, 23, 45, 0, ZoneOffset.ofHours(2))
    private val top = "## Bug report\n\n- **Date:** 2024-05-14 10:23:45 +02:00\n"

    @Test
    fun reportCarriesDeviceAppFilterAndFencedLines() {
        // The filter is trimmed and its backticks become quotes, a line with three backticks makes
        // the fence four long, and trailing spaces on lines are cut.
        assertEquals(
            top + "- **Device:** Google Pixel 7\n- **Android:** 14 (API 34)\n- **Build:** google/fp\n" +
                "- **App:** com.example.app 1.2.3 (42)\n- **Filter:** `tag:'Main'`, level ≥ WARN\n- **Lines:** 2 (filtered view)\n\n" +
                "### Log\n\n````log\nE Main: a ``` b\nW Main: c\n````\n",
            BugReport.build(
                now, DeviceInfo("Google", "Pixel 7", "14", "34", "google/fp"), AppVersion("com.example.app", "1.2.3", "42"),
                " tag:`Main` ", "WARN", listOf("E Main: a ``` b  ", "W Main: c"), "filtered view",
            ),
        )
    }

    @Test
    fun missingDetailsAreLeftOut() {
        // Blank device fields give `unknown device`, blank version parts leave just the package,
        // and a blank query at VERBOSE omits the Filter line.
        assertEquals(
            top + "- **Device:** unknown device\n- **App:** com.example.app\n- **Lines:** 0 (all)\n\n### Log\n\n```log\n```\n",
            BugReport.build(now, DeviceInfo("", "", "", "", ""), AppVersion("com.example.app", "", ""), " ", "VERBOSE", emptyList(), "all"),
        )
    }
}
