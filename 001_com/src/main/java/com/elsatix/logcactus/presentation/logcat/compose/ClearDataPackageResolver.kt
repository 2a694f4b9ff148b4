/*
 * Delegates to resolvePackage with the same serial and known package.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal fun ComposeUiBridge.clearDataPackageResolver(serial: String?, known: String?): String =
    resolvePackage(serial, known)
