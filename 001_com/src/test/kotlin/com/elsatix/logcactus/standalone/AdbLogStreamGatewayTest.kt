/*
 * Subscribes AdbLogStreamGateway directly to the device EMU and checks the entries it delivers,
 * along with the `adb logcat` child processes it starts and ends. The live children of the JVM are
 * captured when the test instance is created. started() subtracts that snapshot, so only processes
 * begun by this test are counted. Each test unsubscribes in finally so no stream outlives it.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogEntry
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AdbLogStreamGatewayTest {
    private val gateway = AdbLogStreamGateway()
    private val got = CopyOnWriteArrayList<LogEntry>()
    /**
     * This snapshot is taken at construction, before any subscribe call, so earlier children never
     * count as started.
     */
    private val before = children()

    private fun children() = ProcessHandle.current().children().filter { it.isAlive }.toList()

    /** Live processes started by this test: just `adb logcat` once its lines are in. */
    private fun started() = children() - before.toSet()

    /**
     * The check runs every 20 ms and fails after 5 s.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!ok()) { check(System.nanoTime() < end) { "timed out waiting for $what" }; Thread.sleep(20) }
    }

    @Test
    fun streamsEntriesWithProcessAndPackageUntilUnsubscribed() {
        val sub = gateway.subscribe(EMU, Consumer { got.add(it) })
        try {
            until("the sample's 10 lines") { got.size >= 10 }
            assertEquals(10, got.size)
            assertEquals(
                mapOf(100 to ("system_server" to ""), 4321 to ("com.example.app" to "com.example.app"),
                    4400 to ("com.example.app:remote" to "com.example.app")),
                got.associate { it.pid to (it.processName to it.packageName) },
            )
            val logcat = started().single()
            sub.unsubscribe()
            until("adb logcat to be killed") { !logcat.isAlive }
        } finally {
            // This runs even when an assertion fails. On the passing path it is a second
            // unsubscribe of the same subscription.
            sub.unsubscribe()
        }
    }

    @Test
    fun aStreamEndingByItselfIsReported() {
        // For an unknown serial the stream ends on its own. The gateway then delivers exactly one
        // ERROR entry tagged LogCactus saying so.
        val sub = gateway.subscribe("no-such-device", Consumer { got.add(it) })
        try {
            until("the end-of-stream notice") { got.isNotEmpty() }
            assertEquals(listOf("ERROR LogCactus adb logcat stream ended (device disconnected?)"), got.map { "${it.level} ${it.tag} ${it.message}" })
        } finally {
            sub.unsubscribe()
        }
    }

    /** BUG (AdbLogStreamGateway.kt:63): a subscription removes whatever session holds its key. */
    @Test
    fun unsubscribingASupersededSubscriptionKeepsTheNewStream() {
        // Both subscriptions use the same device. The test waits until only the second one's adb
        // remains, then unsubscribes the first. The live process must still be running one second
        // later, which makes onExit time out.
        val old = gateway.subscribe(EMU, Consumer {})
        val current = gateway.subscribe(EMU, Consumer { got.add(it) })
        try {
            until("the new stream's lines") { got.size >= 10 }
            until("the old stream to be replaced") { started().size == 1 }
            val live = started().single()
            old.unsubscribe()
            assertFailsWith<TimeoutException>("the old subscription killed the current adb logcat") { live.onExit().get(1, TimeUnit.SECONDS) }
        } finally {
            current.unsubscribe()
        }
    }
}
