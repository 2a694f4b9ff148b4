/*
 * Runs the adb binary located through the project to list devices, clear a device's log buffer and
 * stream its log as parsed entries. One-shot commands go through runOnce with a five-second limit
 * and yield null on any failure, so callers fall back to an empty list or do nothing. Streaming
 * keeps one process open and reads it line by line until the collector cancels.
 */
package com.elsatix.logcactus.plugin.adb

import com.android.tools.idea.adb.AdbFileProvider
import com.android.tools.idea.logcat.standalone.core.AdbLongLogcatParser
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/** Thin async wrapper over the platform's bundled adb binary. */
class AdbClient(private val project: Project) {

    private val log = Logger.getInstance(AdbClient::class.java)

    suspend fun devices(): List<AdbDevice> = withContext(Dispatchers.IO) {
        val adb = adbFile() ?: return@withContext emptyList()
        val out = runOnce(adb, listOf("devices", "-l")) ?: return@withContext emptyList()
        parseDevices(out)
    }

    suspend fun clear(serial: String): Unit = withContext(Dispatchers.IO) {
        val adb = adbFile() ?: return@withContext
        runOnce(adb, listOf("-s", serial, "logcat", "-c"))
    }

    /**
     * Tails `adb -s <serial> logcat -v long`, parsing entries via the bundled IDE parser.
     * Cancelling the flow kills the adb process.
     */
    fun logcat(serial: String): Flow<LogEntry> = flow {
        // Unlike devices and clear, a missing adb here throws into the collector instead of ending
        // quietly.
        val adb = adbFile() ?: error("adb not found")
        val process = ProcessBuilder(adb.path, "-s", serial, "logcat", "-v", "long")
            .redirectErrorStream(true)
            .start()
        val resolver = ProcessNames(adb, serial)
        try {
            val parser = AdbLongLogcatParser()
            process.inputStream.bufferedReader().use { reader ->
                while (true) {
                    // readLine blocks, so cancellation is noticed only when the next line arrives
                    // or the stream ends.
                    currentCoroutineContext().ensureActive()
                    val line = reader.readLine() ?: break
                    // A line may yield zero or several entries; each passes through the resolver
                    // before emission.
                    parser.acceptLine(line).forEach { emit(resolver.enrich(it)) }
                }
            }
        } finally {
            // Runs on cancellation, failure or end of output; a plain destroy is tried first, then
            // a forced kill.
            process.destroy()
            if (process.isAlive) process.destroyForcibly()
        }
    }.flowOn(Dispatchers.IO)

    private fun adbFile(): File? {
        val adb = AdbFileProvider.fromProject(project)?.get()
        // Null when the provider gives no path or the file is absent.
        return adb?.takeIf { it.exists() }
    }

    private fun runOnce(adb: File, args: List<String>): String? =
        runCatching {
            val process = ProcessBuilder(listOf(adb.path) + args).redirectErrorStream(true).start()
            // A process still running after five seconds is killed and its output discarded.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@runCatching null
            }
            process.inputStream.bufferedReader().use { it.readText() }
        }.onFailure { log.warn("adb ${args.joinToString(" ")} failed", it) }.getOrNull()

    companion object {
        private val MODEL = Regex("model:(\\S+)")

        /** Parses `adb devices -l` output (header line skipped). */
        fun parseDevices(output: String): List<AdbDevice> =
            output.lineSequence()
                .drop(1) // "List of devices attached"
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("*") }
                .mapNotNull { line ->
                    val parts = line.split(Regex("\\s+"))
                    // Lines holding only a serial carry no state and are skipped.
                    if (parts.size < 2) return@mapNotNull null
                    val serial = parts[0]
                    val state = parts[1]
                    // For "emulator-5554 device model:Pixel_7", this gives the title "Pixel 7
                    // (emulator-5554)".
                    val model = MODEL.find(line)?.groupValues?.get(1)?.replace('_', ' ')
                    AdbDevice(serial, state, if (model != null) "$model ($serial)" else serial)
                }
                .toList()
    }
}
