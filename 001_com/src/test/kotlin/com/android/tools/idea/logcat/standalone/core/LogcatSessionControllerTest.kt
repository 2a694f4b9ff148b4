/*
 * Drives LogcatSessionController with in-memory fakes: Devices returns one fixed device, Stream
 * captures the subscriber so the test can push entries and records clear calls, Prefs records the
 * last save, and Host records the last rendered state and every error. The first test goes from
 * start through streaming, filtering, buffer sizing and clearing to stop, and the second checks
 * that a subscribe failure reaches showError.
 */
package com.android.tools.idea.logcat.standalone.core

import java.util.function.Consumer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LogcatSessionControllerTest {
    private val device = DeviceRef("emulator-5554", "Pixel_7 (emulator-5554)")

    private class Devices(val device: DeviceRef?) : DeviceProvider {
        override fun selectedDevice() = device
        override fun selectedClient(): ClientRef? = null
        override fun addListener(listener: DeviceSelectionListener) = Subscription { }
    }

    private class Stream(val failure: RuntimeException? = null) : LogStreamGateway {
        var listener: Consumer<LogEntry>? = null
        val cleared = mutableListOf<String?>()
        /**
         * Throws the given failure instead of subscribing; otherwise it stores the listener, which
         * the returned Subscription resets to null.
         */
        override fun subscribe(deviceId: String?, listener: Consumer<LogEntry>): Subscription {
            failure?.let { throw it }
            this.listener = listener
            return Subscription { this.listener = null }
        }
        override fun clear(deviceId: String?) {
            // Synchronized on the list because the test polls it from its own thread while the
            // clear call can arrive later.
            synchronized(cleared) { cleared += deviceId }
        }
    }

    private class Prefs : PreferencesStore {
        var saved: LogcatUiPreferences? = null
        override fun load() = LogcatUiPreferences.defaults()
        override fun save(preferences: LogcatUiPreferences) { saved = preferences }
    }

    private class Host : UiHost {
        var last: LogcatUiState? = null
        val errors = mutableListOf<String?>()
        override fun render(state: LogcatUiState) { last = state }
        override fun showError(text: String?) { errors += text }
    }

    /**
     * Each message is about 1000 characters long, so 400 of them overflow the smallest buffer.
     */
    private fun entry(i: Int) = LogEntry(i.toLong(), "INFO", "Tag", 1, "x".repeat(1000) + i)

    @Test
    fun streamedEntriesReachTheUiAndActionsReshapeTheState() {
        val stream = Stream()
        val prefs = Prefs()
        val host = Host()
        val controller = LogcatSessionController(Devices(device), stream, prefs, host)
        controller.start()
        assertEquals(device, host.last!!.selectedDevice)
        repeat(3) { stream.listener!!.accept(entry(it)) }
        assertEquals(3, host.last!!.visibleLogs.size)

        controller.onAction(LogcatAction.ApplyFilter("WARN", "", "tag:Tag", false, true))
        assertEquals("tag:Tag", host.last!!.query)
        assertEquals(LogcatUiPreferences("WARN", "", "tag:Tag", false, true), prefs.saved)

        repeat(400) { stream.listener!!.accept(entry(it)) }
        // A 1-byte request is raised to MIN_BUFFER_BYTES, older entries give way until the total
        // fits, the newest entry survives, and the raised size is what gets saved.
        controller.onAction(LogcatAction.SetBufferSize(1))
        val capped = host.last!!
        assertEquals(LogcatUiState.MIN_BUFFER_BYTES, capped.maxBytes)
        assertTrue(capped.totalBytes <= capped.maxBytes)
        assertEquals(entry(399), capped.visibleLogs.last())
        assertEquals(LogcatUiState.MIN_BUFFER_BYTES, prefs.saved!!.bufferBytes)

        controller.onAction(LogcatAction.ClearLogs())
        assertEquals(emptyList(), host.last!!.visibleLogs)
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds because the gateway's clear is expected to land after
        // ClearLogs returns.
        while (synchronized(stream.cleared) { stream.cleared.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf<String?>(device.id), stream.cleared)

        controller.stop()
        // stop cancels the subscription, which in Stream sets the listener back to null.
        assertEquals(null, stream.listener)
    }

    @Test
    fun aFailingStreamReachesShowError() {
        val host = Host()
        LogcatSessionController(Devices(device), Stream(IllegalStateException("adb not found")), Prefs(), host).start()
        assertEquals(listOf<String?>("adb not found"), host.errors)
    }
}
