/*
 * Resolves the pid on each log entry to a process name and a package name by asking the device
 * through adb. enrich calls nameOf, which checks the current snapshot first, then the negative
 * cache, then the refresh budget, and only then runs refresh to replace the snapshot. The three
 * mutable fields persist across calls, so one refresh can serve many later entries.
 */
package com.elsatix.logcactus.plugin.adb

import com.android.tools.idea.logcat.standalone.core.LogEntry
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Maps pid -> process/package name by running `adb shell ps -A -o PID,NAME` on the device. The
 * snapshot is cached between calls, so pids that are already known cost nothing.
 *
 * Cost safety: each refresh starts a new adb process. [nameOf] bounds this with (1) a negative
 * cache, so a pid that never resolves isn't re-probed on every entry, and (2) a sliding-window
 * budget capping refreshes, so a device that attributes pids to nothing can't spawn one adb per
 * entry. A pid still missing after a refresh is cached as "missing" until its backoff expires.
 */
class ProcessNames(private val adb: File, private val serial: String) {

    /**
     * Holds the snapshot from the last successful refresh; it is replaced whole, never merged, so
     * pids that have exited drop out on the next refresh.
     */
    private var names: Map<Int, String> = emptyMap()

    // pids that resolved to nothing -> the time they were last known missing (ms). Bounds a
    // device that attributes pids to nothing to at most one refresh per [MISSING_TTL_MS] each.
    private val missing = HashMap<Int, Long>()
    // Timestamps of recent refreshes, for a sliding-window budget so a misbehaving device can never
    // spawn adb without bound.
    private val recentRefreshes = ArrayDeque<Long>()

    /**
     * Adds the process name and a package name to [e]. The package name is the process name with
     * any ":" suffix stripped, or empty if that contains no '.'.
     */
    fun enrich(e: LogEntry): LogEntry {
        val name = nameOf(e.pid)
        // For example "com.example.app:remote" gives "com.example.app", while "system_server" has
        // no dot and gives "".
        val pkg = name.substringBefore(':').takeIf { it.contains('.') } ?: ""
        return LogEntry(e.timestamp, e.level, e.tag, e.pid, name, pkg, e.message)
    }

    private fun nameOf(pid: Int): String {
        // Non-positive pids are never looked up or cached.
        if (pid <= 0) return ""
        names[pid]?.let { return it }
        val now = System.currentTimeMillis()
        // Negative cache: known-missing pids stay unprobed until the backoff expires.
        missing[pid]?.let { if (now - it < MISSING_TTL_MS) return "" }
        // Drops timestamps older than the window, so only refreshes from the last 10 s count; with
        // 8 already in that span, the next unknown pid is refused.
        while (recentRefreshes.isNotEmpty() && now - recentRefreshes.first() > BUDGET_WINDOW_MS) {
            recentRefreshes.removeFirst()
        }
        // Refresh budget exhausted: back off rather than fork adb per new pid.
        if (recentRefreshes.size >= MAX_REFRESHES) {
            missing[pid] = now
            return ""
        }
        recentRefreshes.addLast(now)
        // refresh() bounds itself with waitFor; a failure just doesn't populate the cache.
        refresh()
        return names[pid] ?: "".also {
            // The map can grow to 5000 entries and is then emptied whole, which bounds memory at
            // the cost of re-probing old pids once.
            if (missing.size > 5000) missing.clear()
            missing[pid] = now
        }
    }

    private fun refresh() {
        val next = HashMap<Int, String>()
        // Failures are ignored; anything parsed before one is still used.
        runCatching {
            val pb = ProcessBuilder(adb.path, "-s", serial, "shell", "ps", "-A", "-o", "PID,NAME").redirectErrorStream(true)
            val p = pb.start()
            // Read while adb runs, so a process list beyond the pipe buffer can't block it.
            val output = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
            // Fail soft rather than blocking the capture thread on a wedged adb.
            if (!p.waitFor(4, TimeUnit.SECONDS)) {
                p.destroyForcibly(); return
            }
            output.get().lineSequence().let { lines ->
                lines.forEach { line ->
                    val parts = line.trim().split(Regex("\\s+"), limit = 2)
                    // Lines whose first field is not an integer, such as the header row, are
                    // skipped.
                    val pid = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
                    val name = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return@forEach
                    next[pid] = name
                }
            }
        }
        // An empty result keeps the previous snapshot, so a failed or timed-out run does not erase
        // names already known.
        if (next.isNotEmpty()) names = next
    }

    private companion object {
        // At most MAX_REFRESHES refreshes per BUDGET_WINDOW_MS.
        const val MAX_REFRESHES = 8
        const val BUDGET_WINDOW_MS = 10_000L
        const val MISSING_TTL_MS = 5_000L
    }
}
