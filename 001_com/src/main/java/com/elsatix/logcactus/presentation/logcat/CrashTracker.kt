package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry
import kotlin.math.abs

/**
 * Groups Java crashes, ANRs and native crashes out of the live log stream, by a stable signature.
 * For Java crashes the signature is the exception type + the topmost frame inside the crashing
 * package (falling back to the first frame), not the full stack.
 *
 * Each call processes only the entries added since the last call.
 */
class CrashTracker {

    /** A crash in progress. Android logs one line per logcat record, so a stack trace is a run of
     *  consecutive entries with the same pid+tag — we collect until we have enough to fingerprint,
     *  then commit. */
    private class Pending(val pid: Int, val first: LogEntry, val startedAt: Long) {
        val lines = ArrayList<String>()
        var packageName: String = first.packageName
        var exception: String? = null
        var firstFrame: String? = null
        var appFrame: String? = null
    }

    private val pending = HashMap<Int, Pending>()
    private val groups = LinkedHashMap<String, CrashGroup>()
    private val nativeSeen = HashMap<Int, Long>()   // pid -> last native crash instant, for dedup

    private var lastFed: LogEntry? = null

    @Synchronized
    fun feed(snapshot: List<LogEntry>): Boolean {
        if (snapshot.isEmpty()) { lastFed = null; return false }
        val start = firstUnprocessed(snapshot)
        var changed = false
        for (i in start until snapshot.size) {
            changed = accept(snapshot[i]) or changed
        }
        lastFed = snapshot.last()
        changed = flushStale(snapshot.last().timestamp) or changed
        return changed
    }

    @Synchronized
    fun groups(): List<CrashGroup> = groups.values.map { it.copy() }.sortedByDescending { it.lastSeen }

    @Synchronized
    fun clear() {
        pending.clear(); groups.clear(); nativeSeen.clear(); lastFed = null
    }

    private fun firstUnprocessed(snapshot: List<LogEntry>): Int {
        val last = lastFed ?: return 0
        // Resume right after the last entry seen before; start over if it is no longer in the snapshot.
        return snapshot.indexOfLast { it === last }.let { if (it < 0) 0 else it + 1 }
    }

    private fun accept(e: LogEntry): Boolean {
        var changed = false

        // An AndroidRuntime line from a pid that is already mid-crash is the rest of THAT stack.
        val p = pending[e.pid]
        if (p != null) {
            if (e.tag == "AndroidRuntime" && p.lines.size < MAX_LINES) {
                absorb(p, e)
                if (p.exception != null && (p.appFrame != null || p.lines.size >= RESOLVE_LINES)) {
                    commit(pending.remove(e.pid)!!); changed = true
                }
                return changed
            } else {
                commit(pending.remove(e.pid)!!); changed = true
            }
        }

        when {
            e.tag == "AndroidRuntime" && e.message.startsWith("FATAL EXCEPTION") ->
                pending[e.pid] = Pending(e.pid, e, e.timestamp).also { it.lines.add(e.message) }
            e.message.startsWith("ANR in ") -> changed = anr(e) or changed
            e.message.startsWith("Fatal signal ") && (e.tag == "libc" || e.tag == "DEBUG") ->
                changed = nativeCrash(e) or changed
        }
        return changed
    }

    private fun absorb(p: Pending, e: LogEntry) {
        val m = e.message
        p.lines.add(m)
        when {
            m.startsWith("Process: ") ->
                p.packageName = m.removePrefix("Process: ").substringBefore(',').trim().substringBefore(':')
            p.exception == null && EXCEPTION.containsMatchIn(m) && !m.trimStart().startsWith("at ") ->
                p.exception = m.trim()
            StackFolder.isFrame(m) -> {
                val frame = m.trim().removePrefix("at ")
                if (p.firstFrame == null) p.firstFrame = frame
                if (p.appFrame == null && p.packageName.isNotBlank() && frame.startsWith(p.packageName)) {
                    p.appFrame = frame
                }
            }
        }
    }

    private fun flushStale(now: Long): Boolean {
        var changed = false
        val it = pending.entries.iterator()
        val stale = ArrayList<Pending>()
        while (it.hasNext()) {
            val p = it.next().value
            if (now - p.startedAt > STALE_MS) { stale.add(p); it.remove() }
        }
        for (p in stale) { commit(p); changed = true }
        return changed
    }

    private fun commit(p: Pending): Boolean {
        val exception = p.exception ?: p.lines.getOrNull(1) ?: "FATAL EXCEPTION"
        val type = exception.substringBefore(':').trim()
        val where = p.appFrame ?: p.firstFrame.orEmpty()
        // Drop the "(File:line)" part of the frame so shifted line numbers don't split a bug
        // into new groups.
        val signature = "JAVA|${p.packageName}|$type|${where.substringBefore('(')}"
        return record(CrashKind.JAVA, signature, exception, p.packageName, p.first, p.lines)
    }

    private fun anr(e: LogEntry): Boolean {
        val pkg = e.message.removePrefix("ANR in ").substringBefore(' ').trim()
        val signature = "ANR|$pkg"
        return record(CrashKind.ANR, signature, e.message.lineSequence().first(), pkg, e, listOf(e.message))
    }

    private fun nativeCrash(e: LogEntry): Boolean {
        // A SIGSEGV prints several lines, all from the same pid. Counting each one as a crash would
        // make a single native crash look like dozens.
        val last = nativeSeen[e.pid]
        nativeSeen[e.pid] = e.timestamp
        if (last != null && abs(e.timestamp - last) < NATIVE_DEDUP_MS) return false
        if (nativeSeen.size > 200) nativeSeen.clear()   // keeps the dedup map bounded

        val pkg = NATIVE_PROC.find(e.message)?.groupValues?.get(1) ?: e.packageName
        val signature = "NATIVE|$pkg|${e.message.substringBefore(" in tid").substringBefore(", code").trim()}"
        return record(CrashKind.NATIVE, signature, e.message, pkg.ifBlank { e.packageName }, e, listOf(e.message))
    }

    private fun record(
        kind: CrashKind,
        signature: String,
        title: String,
        pkg: String,
        at: LogEntry,
        sample: List<String>,
    ): Boolean {
        val existing = groups[signature]
        if (existing != null) {
            existing.count++
            existing.lastSeen = at.timestamp
            existing.lastEntry = at
            return true
        }
        if (groups.size >= MAX_GROUPS) groups.remove(groups.keys.first())
        groups[signature] = CrashGroup(
            kind = kind,
            signature = signature,
            title = title,
            packageName = pkg,
            firstSeen = at.timestamp,
            sample = sample.take(MAX_SAMPLE),
            count = 1,
            lastSeen = at.timestamp,
            lastEntry = at,
        )
        return true
    }

    private companion object {
        private val EXCEPTION = Regex("^\\s*[\\w.$]+(Exception|Error|Throwable)\\b")
        private const val MAX_LINES = 400
        private const val RESOLVE_LINES = 40
        private const val MAX_SAMPLE = 80
        private const val MAX_GROUPS = 100
        private const val STALE_MS = 3_000L
        private const val NATIVE_DEDUP_MS = 5_000L
        // Captures the process name from the "pid N (name)" part of a native crash line.
        private val NATIVE_PROC = Regex("pid \\d+ \\(([^)]+)\\)")
    }
}
