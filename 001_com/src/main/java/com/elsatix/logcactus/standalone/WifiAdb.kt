package com.elsatix.logcactus.standalone

import java.util.concurrent.TimeUnit

/**
 * ADB-over-Wi-Fi operations driven through the `adb` command line: Android 11+ uses
 * `adb pair` (code + port) and `adb connect` (ip:port); classic devices use
 * `adb tcpip` over USB followed by `adb connect`.
 */
class WifiAdb(private val adb: (List<String>) -> String? = ::runAdb) {

    /** Reads the device's IPv4 address on `wlan0`, or null when adb gives no answer or none is found. */
    fun deviceIp(serial: String): String? {
        val out = adb(listOf("-s", serial, "shell", "ip -f inet addr show wlan0")) ?: return null
        return parseIp(out)
    }

    /**
     * Reads the Wi-Fi address of `serial` (a USB device), puts it into listen-over-TCP mode,
     * and connects to it. Returns the outcome plus the `host:port` it ended up on.
     *
     * An adb reply containing "error" is returned as-is.
     */
    fun enableFromUsb(serial: String, port: Int = 5555): Pair<ActionResult, String?> {
        if (':' in serial) return ActionResult(false, "The selected device is already connected over the network") to null
        val ip = deviceIp(serial)
            ?: return ActionResult(false, "Cannot find the device Wi-Fi address: is Wi-Fi on and connected?") to null
        val tcpip = adb(listOf("-s", serial, "tcpip", port.toString()))
            ?: return ActionResult(false, "adb did not respond") to null
        if (tcpip.contains("error", ignoreCase = true))
            return ActionResult(false, "adb tcpip: ${tcpip.trim()}") to null
        // Pause before connecting to the device now listening on TCP.
        Thread.sleep(RESTART_PAUSE_MS)
        val hostPort = "$ip:$port"
        return connect(hostPort) to hostPort
    }

    fun connect(hostPort: String): ActionResult {
        if (!HOST_PORT.matches(hostPort.trim()))
            return ActionResult(false, "Enter the address as IP:port, for example 192.168.0.12:5555")
        val out = adb(listOf("connect", hostPort.trim()))
            ?: return ActionResult(false, "adb did not respond")
        return parseConnect(out, hostPort.trim())
    }

    /** Android 11+ pairing with the pairing address and the 6-digit code. */
    fun pair(hostPort: String, code: String): ActionResult {
        if (!HOST_PORT.matches(hostPort.trim()))
            return ActionResult(false, "Enter the pairing address as IP:port from the Wireless debugging screen")
        if (!CODE.matches(code.trim()))
            return ActionResult(false, "The pairing code is 6 digits")
        val out = adb(listOf("pair", hostPort.trim(), code.trim()))
            ?: return ActionResult(false, "adb did not respond")
        if ("Successfully paired" in out)
            return ActionResult(true, "Paired. Now connect using the IP:port shown on the main Wireless debugging screen")
        return ActionResult(false, "Pairing failed: ${out.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().trim()}")
    }

    fun disconnect(serial: String): ActionResult {
        if (!serial.contains(':'))
            return ActionResult(false, "Only network devices can be disconnected")
        if (adb(listOf("disconnect", serial)) == null)
            return ActionResult(false, "adb did not respond")
        return ActionResult(true, "Disconnected $serial")
    }

    /** Lists the adb services advertised over mDNS; empty when adb gives no answer. */
    fun scan(): List<MdnsService> = adb(listOf("mdns", "services"))?.let(::parseMdns) ?: emptyList()

    companion object {
        private const val TIMEOUT_SEC = 15L
        private const val RESTART_PAUSE_MS = 1500L
        val HOST_PORT = Regex("[A-Za-z0-9.\\-]+:\\d{2,5}")
        private val CODE = Regex("\\d{6}")
        private val INET = Regex("inet (\\d{1,3}(?:\\.\\d{1,3}){3})/")

        /** The output carries the device's whole `ip addr show`. */
        fun parseIp(output: String): String? = INET.find(output)?.groupValues?.get(1)

        fun parseConnect(output: String, hostPort: String): ActionResult {
            val text = output.trim()
            return if (text.startsWith("connected to") || text.startsWith("already connected"))
                ActionResult(true, "Connected to $hostPort")
            else
                ActionResult(false, "Cannot connect to $hostPort: ${text.lineSequence().firstOrNull().orEmpty().ifBlank { "no answer" }}")
        }

        /** `<instance> <reg_type> <ip:port>` per line; keep only adb's own services. */
        fun parseMdns(output: String): List<MdnsService> = output.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 3) return@mapNotNull null
            val (instance, type, hostPort) = parts
            if ("_adb" !in type || !HOST_PORT.matches(hostPort)) return@mapNotNull null
            MdnsService(instance, hostPort, pairing = "pairing" in type)
        }.distinct().toList()

        fun runAdb(args: List<String>): String? = runCatching {
            val process = ProcessBuilder(listOf(AdbLocator.path()) + args)
                .redirectErrorStream(true)
                .start()
            if (!process.waitFor(TIMEOUT_SEC, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@runCatching null
            }
            process.inputStream.bufferedReader().use { it.readText() }
        }.getOrNull()
    }
}
