package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import java.util.concurrent.ConcurrentHashMap

/**
 * Enumerates ONLINE ADB devices and enriches each with Android version + API level (cached per
 * serial).
 */
class AdbDeviceCatalog(
  private val adb: () -> String = { AdbLocator.path() },
  private val timeoutSec: Long = 4,
) : DeviceCatalog {
  private val propsCache = ConcurrentHashMap<String, Pair<String, String>>() // serial -> (version, api)

  override fun listDevices(): List<DeviceRef> {
    val out = AdbShell.exec(listOf("devices", "-l"), timeoutSec, adb()) ?: return emptyList()
    return out.lineSequence().mapNotNull { parse(it) }.toList()
  }

  /** Parse one `adb devices -l` row. Keeps only ONLINE (`device`) entries; null for headers/offline/blank. */
  fun parse(line: String): DeviceRef? {
    val trimmed = line.trim()
    if (trimmed.isEmpty() || trimmed.startsWith("List of devices attached") || trimmed.startsWith("*")) return null
    val parts = trimmed.split(Regex("\\s+"))
    if (parts.size < 2 || parts[1] != "device") return null // skip offline / unauthorized / etc.
    val serial = parts[0]
    val model = findMetadata(parts, "model:")
    val label = if (model.isNotEmpty()) "$model ($serial)" else serial
    val emulator = serial.startsWith("emulator-")
    val (version, api) = props(serial)
    return DeviceRef(serial, label, version, api, emulator)
  }

  private fun props(serial: String): Pair<String, String> {
    propsCache[serial]?.let { return it }
    // One shell round-trip for both props; cache only when both values came back non-empty, so a
    // failed probe is retried on a later call.
    val out = AdbShell.exec(
      listOf("-s", serial, "shell", "getprop ro.build.version.release; getprop ro.build.version.sdk"),
      timeoutSec, adb(),
    ) ?: return "" to ""
    val lines = out.lines().map { it.trim() }
    val result = (lines.getOrNull(0) ?: "") to (lines.getOrNull(1) ?: "")
    if (result.first.isNotEmpty() && result.second.isNotEmpty()) propsCache[serial] = result
    return result
  }

  private fun findMetadata(parts: List<String>, key: String): String {
    for (part in parts) if (part.startsWith(key) && part.length > key.length) return part.substring(key.length)
    return ""
  }
}
