/*
 * Exercises the adb-backed device services against a scripted adb that reports one emulator. The
 * areas covered are the device catalog, foreground-app detection, device and app info, app actions
 * with screenshots, the demo log stream, and the failure text each action returns. Every
 * expectation is the exact output of that scripted device, so changing what the script prints
 * means updating these values.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.LogEntry
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The device emulated by stubs/adb (surefire points `logcactus.adb.path` at it). */
internal const val EMU = "emulator-5554"

/**
 * Flattens a result so one assertEquals checks both the flag and the message, e.g. ok=true with
 * message "Restarted x" gives "true Restarted x".
 */
internal fun ActionResult.text() = "$ok $message"

class DeviceBackendTest {
    private val actions = DeviceActions()
    private val app = "com.example.app"

    @Test
    fun catalogListsTheStandInsDevice() {
        assertEquals(DeviceRef(EMU, "Pixel_7 ($EMU)", "14", "34", isEmulator = true), AdbDeviceCatalog().listDevices().single { it.id == EMU })
        // An adb path that does not exist yields an empty device list, not an exception.
        assertEquals(emptyList(), AdbDeviceCatalog(adb = { "/nonexistent/adb" }).listDevices())
    }

    @Test
    fun foregroundAppFromResumedActivityElseWindowFocus() {
        // The default tracker asks the scripted adb directly; the second tracker blanks the output
        // of any dumpsys activity command and forwards every other command to AdbShell.run.
        assertEquals(app, ForegroundAppTracker().current(EMU))
        // No resumed-activity line (older devices): the focused window decides.
        assertEquals(app, ForegroundAppTracker { s, c -> if ("dumpsys activity" in c) "" else AdbShell.run(s, c) }.current(EMU))
    }

    @Test
    fun deviceInfoAndAppVersion() {
        val info = DeviceInfoCollector()
        assertEquals(DeviceInfo("Google", "Pixel 7", "14", "34", "google/sdk_gphone64/emu64:14/UE1A/1:userdebug/dev-keys"), info.device(EMU))
        // The expected AppVersion is the package followed by the two version strings the scripted
        // device reports.
        assertEquals(AppVersion(app, "1.2.3", "42"), info.app(EMU, app))
        // Output beyond the pipe buffer (a large dump) comes back whole.
        assertEquals(200_000, AdbShell.exec(listOf("-c", "head -c 200000 /dev/zero"), adb = "sh")?.length)
    }

    @Test
    fun appActionsDetailsAndScreenshot() {
        // Each success message names the package acted on, and the flag is true only when the
        // scripted adb reports success.
        assertEquals("true Force-stopped $app", actions.forceStop(EMU, app).text())
        assertEquals("true Cleared data of $app", actions.clearData(EMU, app).text())
        assertEquals("true Cleared cache of $app", actions.clearCache(EMU, app).text())
        assertEquals("true Restarted $app", actions.restart(EMU, app).text())
        assertEquals("true Opened myapp://item/42", actions.openDeepLink(EMU, "myapp://item/42", app).text())
        assertEquals(
            AppDetails("com.example.widget", "0.9.0-debug", "9", "26", "34", true, "", "2024-05-01 10:00:00", "2024-05-02 10:00:00"),
            actions.appDetails(EMU, "com.example.widget"),
        )
        // assertNotNull returns the value as non-null, so png can be used directly.
        val png = assertNotNull(actions.screenshot(EMU))
        // The first eight bytes must match the standard PNG file signature; -119 is 0x89 written
        // as a signed byte (137 - 256).
        assertContentEquals(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10), png.copyOf(8))
        // Saving must write the bytes unchanged and return the file it wrote.
        assertContentEquals(png, actions.saveScreenshot(png, Files.createTempDirectory("shots").toFile()).readBytes())
    }

    @Test
    fun demoStreamOutlivesTheSubscriptionItReplaced() {
        // Two subscriptions to the same device: dropping the first one must not stop lines
        // reaching the second.
        val demo = SimpleLogStreamGateway()
        val replaced = demo.subscribe(EMU) {}
        val lines = LinkedBlockingQueue<LogEntry>()
        val active = demo.subscribe(EMU) { lines.add(it) }
        replaced.unsubscribe()
        // Clearing after the unsubscribe means the polled line must have arrived afterwards, not
        // before it.
        lines.clear()
        // poll returns null after five seconds without a line, which fails the assertion.
        assertNotNull(lines.poll(5, TimeUnit.SECONDS))
        active.unsubscribe()
    }

    @Test
    fun actionFailuresAreReported() {
        // An unknown serial surfaces adb's own error text as the message.
        assertEquals("false adb: device 'no-such-device' not found", actions.forceStop("no-such-device", app).text())
        assertEquals("false pm clear: Failed", actions.clearData(EMU, "com.nope").text())
        assertEquals(false, actions.clearCache(EMU, "com.nope").ok) // neither pm clear nor run-as works
        // A package without a launcher activity cannot be restarted and says so.
        assertEquals("false com.nope has no launcher activity", actions.restart(EMU, "com.nope").text())
        assertEquals("false Error: Activity not started, unable to resolve Intent", actions.openDeepLink(EMU, "myapp://x", "com.nope").text())
        // A URI containing a space is rejected as invalid, here with no target package.
        assertEquals("false Invalid URI", actions.openDeepLink(EMU, "myapp://x y", null).text())
        // A package name carrying shell characters such as ; is refused with its own message.
        assertEquals("false Invalid package name", actions.forceStop(EMU, "x;reboot").text())
        assertNull(actions.screenshot("no-such-device"), "an adb error text is not a screenshot")
    }
}
