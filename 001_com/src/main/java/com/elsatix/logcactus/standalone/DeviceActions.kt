package com.elsatix.logcactus.standalone

import java.awt.Desktop
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Device and app management actions: force-stop / clear data / clear cache /
 * restart an app, open a deep link, take and save screenshots.
 * Every action runs through the `adb` shell function.
 */
class DeviceActions(
    private val shell: (serial: String, command: String) -> String? = AdbShell::run,
) {

    fun forceStop(serial: String, pkg: String): ActionResult =
        run(serial, pkg, "Force-stopped") { "am force-stop $it" }

    fun clearData(serial: String, pkg: String): ActionResult {
        if (!valid(pkg)) return ActionResult(false, "Invalid package name")
        val out = shell(serial, "pm clear $pkg")?.trim()
        return when {
            out == null -> ActionResult(false, "adb did not respond")
            out.startsWith("Success") -> ActionResult(true, "Cleared data of $pkg")
            else -> ActionResult(false, "pm clear: $out")
        }
    }

    /**
     * On API 30+ tries `pm clear --cache-only` first. If that does not report
     * success, or the device is older, falls back to wiping the package's
     * internal caches via `run-as`, which works only for debuggable builds.
     */
    fun clearCache(serial: String, pkg: String): ActionResult {
        if (!valid(pkg)) return ActionResult(false, "Invalid package name")
        val sdk = (shell(serial, "getprop ro.build.version.sdk")?.trim()?.toIntOrNull() ?: 0)
        if (sdk >= 30) {
            val out = shell(serial, "pm clear --cache-only $pkg")?.trim()
                ?: return ActionResult(false, "adb did not respond")
            if (out.startsWith("Success")) return ActionResult(true, "Cleared cache of $pkg")
        }
        val fallback = shell(serial, "run-as $pkg sh -c 'rm -rf cache/* code_cache/* && echo done'")?.trim()
        return if (fallback?.endsWith("done") == true) {
            ActionResult(true, "Cleared cache of $pkg (internal cache only)")
        } else {
            ActionResult(false, "Cannot clear cache of $pkg: not supported on this Android version and the app is not debuggable")
        }
    }

    /** Force-stop, then relaunch the app through its launcher intent. */
    fun restart(serial: String, pkg: String): ActionResult {
        if (!valid(pkg)) return ActionResult(false, "Invalid package name")
        shell(serial, "am force-stop $pkg")
        val out = shell(serial, "monkey -p $pkg -c android.intent.category.LAUNCHER 1")
            ?: return ActionResult(false, "adb did not respond")
        return if (out.contains("No activities found")) {
            ActionResult(false, "$pkg has no launcher activity")
        } else {
            ActionResult(true, "Restarted $pkg")
        }
    }

    /** Opens [uri] as a VIEW intent, optionally scoped to [pkg]. */
    fun openDeepLink(serial: String, uri: String, pkg: String?): ActionResult {
        val u = uri.trim()
        if (u.isEmpty() || u.any { it.isWhitespace() || it in "'\"`\\" }) {
            return ActionResult(false, "Invalid URI")
        }
        val target = if (pkg.isNullOrBlank() || !valid(pkg)) "" else " $pkg"
        val out = shell(serial, "am start -a android.intent.action.VIEW -d '$u'$target")
            ?: return ActionResult(false, "adb did not respond")
        if (out.contains("Error") || out.contains("Exception")) {
            return ActionResult(false, (out.lineSequence().firstOrNull { it.contains("Error") || it.contains("Exception") } ?: "").trim())
        }
        return ActionResult(true, "Opened $u")
    }

    /** App details parsed from dumpsys, or null for an invalid package or no adb response. */
    fun appDetails(serial: String, pkg: String): AppDetails? {
        if (!valid(pkg)) return null
        val out = shell(serial, "dumpsys package $pkg | grep -E 'versionName=|versionCode=|^ +flags=|installerPackageName=|firstInstallTime=|lastUpdateTime='")
            ?: return null
        return AppDetailsParser.parse(pkg, out)
    }

    /** Raw PNG of the device screen, or null when the capture fails. */
    fun screenshot(serial: String): ByteArray? = try {
        val process = ProcessBuilder(AdbLocator.path(), "-s", serial, "exec-out", "screencap", "-p").start()
        val bytes = process.inputStream.readBytes()
        process.waitFor()
        // Validate the PNG signature so an error message never gets saved as a "screenshot".
        if (bytes.size > 8 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()) bytes else null
    } catch (_: Throwable) {
        null
    }

    /** Writes [bytes] into [dir] (by default ~/Pictures/LogCactus) and returns the saved file. */
    fun saveScreenshot(bytes: ByteArray, dir: File = File(System.getProperty("user.home"), "Pictures/LogCactus")): File {
        dir.mkdirs()
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
        var file = File(dir, "screenshot-$stamp.png")
        var n = 1
        while (file.exists()) file = File(dir, "screenshot-$stamp-${n++}.png")
        file.writeBytes(bytes)
        return file
    }

    private fun run(serial: String, pkg: String, done: String, command: (String) -> String): ActionResult {
        if (!valid(pkg)) return ActionResult(false, "Invalid package name")
        val out = shell(serial, command(pkg)) ?: return ActionResult(false, "adb did not respond")
        val failure = failureLine(out)
        return if (failure != null) ActionResult(false, failure) else ActionResult(true, "$done $pkg")
    }

    /** Conservative package-name check: letters, digits, dots, underscores. */
    private fun valid(pkg: String) = PACKAGE.matches(pkg)

    companion object {
        private val PACKAGE = Regex("[\\w.]+")

        // Word-bounded match of failure keywords.
        private val FAILURE = Regex("(?i)\\b(error|exception|permission denied|not found|unknown package|failure)\\b")

        /** The first line of [out] that reads as a failure, or null on success output. */
        fun failureLine(out: String): String? =
            out.lineSequence().firstOrNull { FAILURE.containsMatchIn(it) }?.trim()

        /** Reveals [file] in the platform file manager, selecting it where possible. */
        fun revealInFileManager(file: File) {
            try {
                val os = System.getProperty("os.name").lowercase()
                when {
                    os.contains("mac") -> ProcessBuilder("open", "-R", file.absolutePath).start()
                    os.contains("win") -> ProcessBuilder("explorer", "/select,", file.absolutePath).start()
                    else -> Desktop.getDesktop().open(file.parentFile)
                }
            } catch (_: Throwable) {
                // best effort
            }
        }
    }
}
