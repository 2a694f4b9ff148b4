/*
 * Holds one package's parsed metadata, with every field but the debug flag kept as a string, and
 * renders it as a multi-line summary. The version, SDK and debuggable lines always appear, with
 * blank values shown as "?". The installer and install-time lines appear only when they are
 * non-blank.
 */
package com.elsatix.logcactus.standalone

/** Parsed metadata for one installed package. */
data class AppDetails(
    val packageName: String,
    val versionName: String,
    val versionCode: String,
    val minSdk: String,
    val targetSdk: String,
    val debuggable: Boolean,
    val installer: String,
    val firstInstall: String,
    val lastUpdate: String,
) {
    /** Human-readable multi-line summary; blank fields show as "?" or are left out. */
    fun toText(): String = buildString {
        appendLine(packageName)
        // Example: versionName "1.2" with a blank versionCode prints "Version:      1.2 (?)".
        appendLine("Version:      ${versionName.ifBlank { "?" }} (${versionCode.ifBlank { "?" }})")
        appendLine("SDK:          min ${minSdk.ifBlank { "?" }}, target ${targetSdk.ifBlank { "?" }}")
        appendLine("Debuggable:   ${if (debuggable) "yes" else "no"}")
        if (installer.isNotBlank()) appendLine("Installer:    $installer")
        if (firstInstall.isNotBlank()) appendLine("First install: $firstInstall")
        if (lastUpdate.isNotBlank()) appendLine("Last update:  $lastUpdate")
    }
}
