package com.elsatix.logcactus.standalone

/** Device identity properties. */
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val androidRelease: String,
    val sdk: String,
    val fingerprint: String,
) {
    /** Manufacturer and model joined by a space, or `unknown device` when both are blank. */
    val title: String get() = listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "unknown device" }
}
