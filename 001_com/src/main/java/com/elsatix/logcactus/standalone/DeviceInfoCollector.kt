/*
 * Runs getprop and dumpsys through the supplied shell function and hands the raw text to
 * DeviceInfoParser, returning null whenever the shell yields null.
 */
package com.elsatix.logcactus.standalone

import kotlin.text.Regex

/**
 * Collects diagnostic details (device properties + target app version) over `adb`.
 */
class DeviceInfoCollector(private val shell: (serial: String, command: String) -> String? = AdbShell::run) {

  fun device(serial: String): DeviceInfo? {
    // All five properties come from one shell call, one value per line in this order, which
    // parseProps reads by index, so reordering shifts every field.
    val output = shell(
      serial,
      "getprop ro.product.manufacturer; getprop ro.product.model; " +
        "getprop ro.build.version.release; getprop ro.build.version.sdk; " +
        "getprop ro.build.fingerprint",
    ) ?: return null
    return DeviceInfoParser.parseProps(output)
  }

  fun app(serial: String, pkg: String): AppVersion? {
    if (!PACKAGE.matches(pkg)) return null // refuse package names that could inject into the shell
    val output = shell(serial, "dumpsys package $pkg | grep -E 'versionName=|versionCode='") ?: return null
    return DeviceInfoParser.parseVersion(pkg, output)
  }

  private companion object {
    private val PACKAGE = Regex("[\\w.]+")
  }
}
