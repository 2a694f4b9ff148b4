/*
 * Returns foregroundTracker's current package for the serial, which may be null.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal fun ComposeUiBridge.startForegroundTrackingPackageBlock(serial: String): String? =
    foregroundTracker.current(serial)
