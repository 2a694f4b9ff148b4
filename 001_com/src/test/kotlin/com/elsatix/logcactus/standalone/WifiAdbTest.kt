/*
 * Runs Wi-Fi debugging through the scripted adb: switching a USB device to network mode,
 * connecting, scanning mDNS services, pairing and disconnecting. It also checks the refusal and
 * failure text for each of these steps. The first test derives its port from the process id, so
 * parallel runs are unlikely to pick the same one.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

// The stand-in's state folder is shared: every connection made here is dropped again.
class WifiAdbTest {
    private val wifi = WifiAdb()

    @Test
    fun enableConnectScanPairDisconnect() {
        // The port falls in 40000..59999, e.g. pid 123456 gives 40000 + 3456 = 43456.
        val port = 40000 + (ProcessHandle.current().pid() % 20000).toInt()
        val host = "127.0.0.1:$port"
        try {
            // enableFromUsb returns the result together with the host:port it connected to.
            assertEquals("true Connected to $host" to host, wifi.enableFromUsb(EMU, port).let { it.first.text() to it.second })
            // Once connected, the catalog lists the network device under its host:port and marks
            // it as not an emulator.
            assertEquals(DeviceRef(host, "Pixel_7 ($host)", "14", "34", isEmulator = false), AdbDeviceCatalog().listDevices().single { it.id == host })
            // Surrounding spaces are trimmed from the address.
            assertEquals("true Connected to $host", wifi.connect(" $host ").text()) // already connected
            val services = wifi.scan()
            // The scan yields a connect service and a pairing service under the same name, told
            // apart by the pairing flag.
            assertEquals(
                listOf(MdnsService("adb-ABC123-xyz", "127.0.0.1:41234", false), MdnsService("adb-ABC123-xyz", "127.0.0.1:37000", true)),
                services,
            )
            assertTrue(wifi.pair(services.single { it.pairing }.hostPort, "123456").ok)
            assertEquals("true Disconnected $host", wifi.disconnect(host).text())
            assertTrue(AdbDeviceCatalog().listDevices().none { it.id == host })
        } finally {
            // Runs even when an assertion fails; its result is ignored, so disconnecting a second
            // time does no harm.
            wifi.disconnect(host)
        }
    }

    @Test
    fun refusalsAndFailures() {
        // A serial already in host:port form is refused.
        assertEquals("false The selected device is already connected over the network", wifi.enableFromUsb("127.0.0.1:5555").first.text())
        assertEquals("false Cannot find the device Wi-Fi address: is Wi-Fi on and connected?", wifi.enableFromUsb("no-such-device").first.text())
        assertEquals("false Cannot connect to 10.0.0.1:5555: failed to connect to 10.0.0.1:5555", wifi.connect("10.0.0.1:5555").text())
        assertEquals("false Pairing failed: Failed: Wrong password or connection was dropped.", wifi.pair("10.0.0.1:37000", "123456").text())
        // A USB or emulator serial cannot be disconnected.
        assertEquals("false Only network devices can be disconnected", wifi.disconnect(EMU).text())
    }
}
