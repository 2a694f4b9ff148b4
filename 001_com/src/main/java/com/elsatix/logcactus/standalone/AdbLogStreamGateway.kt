package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.AdbLongLogcatParser
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogStreamGateway
import com.android.tools.idea.logcat.standalone.core.Subscription
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [LogStreamGateway] that streams `adb logcat -v long` using the adb binary found by [AdbLocator].
 */
class AdbLogStreamGateway : LogStreamGateway {

    private class Session(val process: Process) {
        @Volatile var job: Job? = null
        @Volatile var closed: Boolean = false

        fun close() {
            closed = true
            job?.cancel()
            process.destroy()
            live.remove(process)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = ConcurrentHashMap<String, Session>()

    override fun subscribe(deviceId: String?, listener: Consumer<LogEntry>): Subscription {
        val key = deviceId ?: ""
        val adb = AdbLocator.path()
        val cmd = buildList {
            add(adb)
            // Without -s, adb targets its single connected device.
            if (!deviceId.isNullOrBlank()) { add("-s"); add(deviceId) }
            add("logcat"); add("-v"); add("long")
        }
        val process = try {
            ProcessBuilder(cmd).redirectErrorStream(true).start()
        } catch (e: Exception) {
            throw IllegalStateException("Unable to start adb logcat process", e)
        }

        // Replace any existing session for the same target (e.g. reconnect).
        sessions.remove(key)?.close()

        val resolver = ProcessMetadataResolver(adb, deviceId)
        val session = Session(process)
        live.add(process)
        session.job = scope.launch { readLoop(session, listener, resolver) }
        sessions[key] = session

        return Subscription { sessions.remove(key, session); session.close() }
    }

    override fun clear(deviceId: String?) {
        val cmd = buildList {
            if (!deviceId.isNullOrBlank()) { add("-s"); add(deviceId) }
            add("logcat"); add("-c")
        }
        AdbShell.exec(cmd)
    }

    private suspend fun readLoop(session: Session, listener: Consumer<LogEntry>, resolver: ProcessMetadataResolver) = withContext(Dispatchers.IO) {
        val parser = AdbLongLogcatParser()
        var endedByFailure: Throwable? = null
        try {
            val reader = session.process.inputStream.bufferedReader(StandardCharsets.UTF_8)
            reader.use { br ->
                var line: String? = br.readLine()
                while (line != null) {
                    // Isolate per-line failures: one bad logcat line must skip that line,
                    // not kill the whole stream.
                    try {
                        for (entry in parser.acceptLine(line)) {
                            listener.accept(resolver.enrich(entry))
                        }
                    } catch (e: Exception) {
                        System.err.println("LogCactus: failed to process a log line: $e")
                    }
                    line = br.readLine()
                }
            }
        } catch (e: Exception) {
            endedByFailure = e
        }
        if (!session.closed) {
            val reason = endedByFailure?.let { ": ${it.message}" } ?: ""
            val diagnostic = LogEntry(
                timestamp = System.currentTimeMillis(),
                level = "ERROR",
                tag = "LogCactus",
                pid = 0,
                processName = "logcactus",
                packageName = "",
                message = "adb logcat stream ended$reason (device disconnected?)"
            )
            runCatching { listener.accept(diagnostic) }
        }
    }

    /**
     * Enriches log entries with a process name, resolved from the pid via
     * `adb shell ps -A -o PID,NAME`, and a package name derived from it.
     *
     * A pid missing after a refresh is negatively cached for a short TTL so per-line misses don't
     * re-run `adb ps` per line, and refreshes are budgeted per time window.
     */
    internal class ProcessMetadataResolver(private val readPs: () -> Map<Int, String>?) {

        @Volatile private var pidToName: Map<Int, String> = emptyMap()
        @Volatile private var lastRefreshTs: Long = 0L
        private val missing = HashMap<Int, Long>()
        private val recentRefreshes = ArrayDeque<Long>()

        constructor(adb: String, deviceId: String?) : this(adbPsReader(adb, deviceId))

        fun enrich(entry: LogEntry): LogEntry {
            val name = resolveProcessName(entry.pid)
            val pkg = derivePackageName(name, entry.pid)
            return LogEntry(entry.timestamp, entry.level, entry.tag, entry.pid, name, pkg, entry.message)
        }

        private fun resolveProcessName(pid: Int): String {
            // Non-positive pids never appear in `adb ps`; treat them as unknown without a refresh.
            if (pid <= 0) return ""
            pidToName[pid]?.let { return it }
            val now = System.currentTimeMillis()
            missing[pid]?.let { if (now - it < MISSING_TTL_MS) return "" }

            // Allow at most MAX_REFRESHES refreshes within BUDGET_WINDOW_MS.
            while (recentRefreshes.isNotEmpty() && now - recentRefreshes.first() > BUDGET_WINDOW_MS) {
                recentRefreshes.removeFirst()
            }
            if (recentRefreshes.size >= MAX_REFRESHES) {
                missing[pid] = now
                return ""
            }
            recentRefreshes.addLast(now)

            refresh()
            val name = pidToName[pid]
            if (name == null) {
                // Bound the negative cache by clearing it once it grows too large.
                if (missing.size > 5_000) missing.clear()
                missing[pid] = now
            }
            return name ?: ""
        }

        private fun derivePackageName(processName: String, pid: Int): String {
            // Only treat a process name as a package when its base (before any ':' suffix)
            // contains a '.', the way Android package names do.
            if (processName.isNotBlank()) {
                val colon = processName.indexOf(':')
                val processBase = if (colon > 0) processName.substring(0, colon) else processName
                if (processBase.contains('.')) return processBase
            }

            val currentPid: Int? = Integer.getInteger("logcactus.pid", -1)
            val currentPackage = System.getProperty("logcactus.package", "")
            if (currentPid != null && pid == currentPid) {
                if (currentPackage!!.isNotBlank()) return currentPackage
            }

            return ""
        }

        private fun refresh() {
            // Stamp the attempt up front; stamped again after a successful read.
            lastRefreshTs = System.currentTimeMillis()
            val map = readPs() ?: return
            pidToName = map
            lastRefreshTs = System.currentTimeMillis()
        }

        companion object {
            private const val PS_TIMEOUT_S = 10L
            // Refresh budget: at most MAX_REFRESHES `adb ps` runs per BUDGET_WINDOW_MS.
            private const val BUDGET_WINDOW_MS = 10_000L
            private const val MAX_REFRESHES = 8
            // Negative-cache TTL for pids missing from `adb ps`.
            private const val MISSING_TTL_MS = 5_000L

            fun adbPsReader(adb: String, deviceId: String?): () -> Map<Int, String>? = {
                val cmd = buildList {
                    add(adb)
                    if (!deviceId.isNullOrBlank()) { add("-s"); add(deviceId) }
                    addAll(listOf("shell", "ps", "-A", "-o", "PID,NAME"))
                }
                val map = HashMap<Int, String>()
                try {
                    val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
                    CompletableFuture.runAsync(
                        { if (process.isAlive) process.destroyForcibly() },
                        CompletableFuture.delayedExecutor(PS_TIMEOUT_S, TimeUnit.SECONDS)
                    )
                    process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { br ->
                        var line = br.readLine()
                        while (line != null) {
                            parsePsLine(line, map)
                            line = br.readLine()
                        }
                    }
                    process.waitFor()
                    map
                } catch (_: Throwable) {
                    // Report a failed refresh instead of propagating into the streaming coroutine.
                    null
                }
            }

            private fun parsePsLine(line: String, out: MutableMap<Int, String>) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("PID")) return
                val parts = trimmed.split(Regex("\\s+"), limit = 2)
                if (parts.size < 2) return
                val pid = parts[0].toIntOrNull() ?: return
                val name = parts[1].trim()
                if (name.isNotEmpty()) out[pid] = name
            }
        }
    }

    private companion object {
        // Every spawned adb logcat process, so a shutdown hook can kill those that were never
        // closed. Best-effort: a hard kill or crash skips the hook. The hook itself must never throw.
        val live: MutableSet<Process> = ConcurrentHashMap.newKeySet()

        init {
            Runtime.getRuntime().addShutdownHook(Thread {
                for (p in live) runCatching { p.destroyForcibly() }
            })
        }
    }
}
