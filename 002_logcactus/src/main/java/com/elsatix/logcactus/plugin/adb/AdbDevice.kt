package com.elsatix.logcactus.plugin.adb

/** A connected device as reported by `adb devices`. */
data class AdbDevice(val serial: String, val state: String, val title: String) {
    /**
     * States such as "offline" or "unauthorized" count as not online.
     */
    val online: Boolean get() = state == "device"
}
