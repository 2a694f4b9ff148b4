/*
 * Keeps dropdown value lists and the filtered rows in step with successive ring-buffer snapshots
 * passed to update. Each call compares the new snapshot with the previous one by reference. When
 * the new one is the old list with k leading entries dropped and a tail appended, only the dropped
 * entries are decremented and the tail is incremented in the count maps, and the cached filtered
 * rows are trimmed and extended. Otherwise all counts and rows are rebuilt. Dirty flags limit
 * re-sorting to lists whose set of keys actually changed, and the remembered filter key forces a
 * full refilter when criteria or selection change.
 */
package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatFilterCriteria
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine

/**
 * Incrementally maintains dropdown value lists and filtered entries.
 *
 * Instead of refiltering/recounting on each snapshot, it tracks the
 * appended tail of the ring-buffer and applies count deltas, falling back to a
 * full rebuild when snapshots are not related by a slide.
 */
internal class LogSnapshotIndex(
    private val allLabel: String,
    private val valuesLimit: Int,
    private val filterEngine: LogcatFilterEngine,
) {
    /**
     * Output of one update: the process options, the filtered rows, and the sorted tag, package
     * and process-name lists, each capped at valuesLimit.
     */
    class Result(
        val processes: List<ProcessOption>,
        val rows: List<LogEntry>,
        val tags: List<String>,
        val packages: List<String>,
        val processNames: List<String>,
    )

    /**
     * A mutable count paired with the option it counts, so one map lookup both finds the option
     * and adjusts how often it occurs.
     */
    private class Counted<T>(val value: T, var count: Int)
    /**
     * Cached rows are reused only when this key equals the previous one, which relies on the
     * equality of the criteria and of the selected option.
     */
    private data class FilterKey(val criteria: LogcatFilterCriteria, val process: ProcessOption)

    /**
     * Last snapshot seen, kept so the next call can detect a slide by comparing entries by
     * reference.
     */
    private var previous: List<LogEntry> = emptyList()

    /**
     * Occurrences per distinct non-blank value in the current snapshot; a key exists only while
     * its count is positive, so the keys are exactly the distinct values present.
     */
    private val tagCounts = HashMap<String, Int>()
    private val packageCounts = HashMap<String, Int>()
    private val processNameCounts = HashMap<String, Int>()
    /**
     * Keyed by option label, so entries with the same package, process name and pid share one
     * option.
     */
    private val optionCounts = HashMap<String, Counted<ProcessOption>>()

    private var tagsSorted: List<String> = emptyList()
    private var packagesSorted: List<String> = emptyList()
    private var processNamesSorted: List<String> = emptyList()
    private var optionsSorted: List<ProcessOption> = emptyList()

    private var tagsDirty = false
    private var packagesDirty = false
    private var processNamesDirty = false
    /**
     * Starts true so the first update builds the option list, which then holds at least the all
     * option even for an empty snapshot.
     */
    private var optionsDirty = true

    /**
     * Rows of previous that pass the filter for filterKey, kept in snapshot order, which
     * advanceFiltered depends on.
     */
    private var filtered: List<LogEntry> = emptyList()
    private var filterKey: FilterKey? = null

    fun update(
        snapshot: List<LogEntry>,
        criteria: LogcatFilterCriteria,
        selected: ProcessOption,
        includeNoPackage: Boolean,
    ): Result {
        val key = FilterKey(criteria, selected)
        // -1 means the snapshots are unrelated; otherwise it is the number of entries evicted from
        // the head of previous.
        val shift = slideOffset(previous, snapshot)
        if (shift < 0) {
            resetCounts()
            snapshot.forEach { add(it) }
            filtered = filterAll(snapshot, criteria, selected)
        } else {
            // Example: previous [a,b,c,d] and snapshot [c,d,e] give shift 2 and kept 2, so a and b
            // are removed from the counts and only e is added.
            val evicted = shift
            val kept = previous.size - evicted
            for (i in 0 until evicted) remove(previous[i])
            for (i in kept until snapshot.size) add(snapshot[i])
            // A changed filter or selection invalidates the cached rows, so the whole snapshot is
            // refiltered; on the first call filterKey is null, which also takes this branch.
            filtered = if (key != filterKey) {
                filterAll(snapshot, criteria, selected)
            } else {
                advanceFiltered(previous, evicted, snapshot.subList(kept, snapshot.size), criteria, selected)
            }
        }
        // Both are stored only after filtered is computed, because the comparison above needs the
        // old key and advanceFiltered needs the old snapshot.
        previous = snapshot
        filterKey = key

        if (tagsDirty) {
            tagsSorted = sortedKeys(tagCounts)
            tagsDirty = false
        }
        if (packagesDirty) {
            packagesSorted = sortedKeys(packageCounts)
            packagesDirty = false
        }
        if (processNamesDirty) {
            processNamesSorted = sortedKeys(processNameCounts)
            processNamesDirty = false
        }
        if (optionsDirty) {
            // The all option is placed first; counted options follow, with any all option ahead,
            // then ordered by label ignoring case.
            optionsSorted = buildList {
                add(ProcessOption.all(allLabel))
                addAll(
                    optionCounts.values
                        .map { it.value }
                        .sortedWith(compareBy<ProcessOption> { if (it.all) 0 else 1 }.thenBy { it.label.lowercase() }),
                )
            }
            optionsDirty = false
        }

        // Without includeNoPackage, options with a blank package are hidden, but all options stay.
        val processes = if (includeNoPackage) {
            optionsSorted
        } else {
            optionsSorted.filter { it.all || it.packageName.isNotBlank() }
        }
        return Result(processes, filtered, tagsSorted, packagesSorted, processNamesSorted)
    }

    private fun filterAll(
        source: List<LogEntry>,
        criteria: LogcatFilterCriteria,
        selected: ProcessOption,
    ): List<LogEntry> {
        // Criteria filtering runs first, then the process selection narrows the result unless the
        // all option is selected.
        val byCriteria = filterEngine.filter(source, criteria)
        return if (selected.all) byCriteria else byCriteria.filter { selected.matches(it) }
    }

    /**
     * Applies the eviction (head trim) and append delta to the cached filtered
     * rows. Returns the cached list unchanged when nothing was dropped or
     * appended; otherwise allocates once, proportional to the result.
     */
    private fun advanceFiltered(
        oldSnapshot: List<LogEntry>,
        evicted: Int,
        tail: List<LogEntry>,
        criteria: LogcatFilterCriteria,
        selected: ProcessOption,
    ): List<LogEntry> {
        // Counts how many leading cached rows came from evicted entries. Evicted rows that passed
        // the filter sit in order at the head of filtered. Example: evicted [a,b,c] with only a
        // and c filtered in gives drop 2.
        var drop = 0
        for (i in 0 until evicted) {
            if (drop < filtered.size && filtered[drop] === oldSnapshot[i]) drop++
        }
        // Only the appended tail is filtered; an empty tail skips the call.
        val newTail = if (tail.isEmpty()) tail else filterAll(tail, criteria, selected)
        if (drop == 0 && newTail.isEmpty()) return filtered
        // The capacity is exactly the result size, so the list never grows while filling.
        val out = ArrayList<LogEntry>(filtered.size - drop + newTail.size)
        for (i in drop until filtered.size) out.add(filtered[i])
        out.addAll(newTail)
        return out
    }

    /**
     * Marks every list dirty so update re-sorts them, which also empties them when the snapshot is
     * empty.
     */
    private fun resetCounts() {
        tagCounts.clear()
        packageCounts.clear()
        processNameCounts.clear()
        optionCounts.clear()
        tagsDirty = true
        packagesDirty = true
        processNamesDirty = true
        optionsDirty = true
    }

    /**
     * A blank tag or package is not counted. A blank process name falls back to the pid as text,
     * so every entry contributes a process name.
     */
    private fun add(e: LogEntry) {
        if (e.tag.isNotBlank() && inc(tagCounts, e.tag)) tagsDirty = true
        if (e.packageName.isNotBlank() && inc(packageCounts, e.packageName)) packagesDirty = true
        val proc = e.processName.ifBlank { e.pid.toString() }
        if (proc.isNotBlank() && inc(processNameCounts, proc)) processNamesDirty = true
        val option = ProcessOption.fromEntry(e, allLabel)
        // A new label adds the option and marks the list dirty; a repeated label only bumps its
        // count, since the sorted list depends only on which labels exist.
        val existing = optionCounts[option.label]
        if (existing == null) {
            optionCounts[option.label] = Counted(option, 1)
            optionsDirty = true
        } else {
            existing.count += 1
        }
    }

    /**
     * Mirrors add and must derive the same keys from an entry, or counts made by add would never
     * return to zero.
     */
    private fun remove(e: LogEntry) {
        if (e.tag.isNotBlank() && dec(tagCounts, e.tag)) tagsDirty = true
        if (e.packageName.isNotBlank() && dec(packageCounts, e.packageName)) packagesDirty = true
        val proc = e.processName.ifBlank { e.pid.toString() }
        if (proc.isNotBlank() && dec(processNameCounts, proc)) processNamesDirty = true
        val label = ProcessOption.fromEntry(e, allLabel).label
        // An unknown label is ignored, so removing an entry that was never counted leaves the map
        // unchanged.
        val existing = optionCounts[label] ?: return
        existing.count -= 1
        if (existing.count <= 0) {
            optionCounts.remove(label)
            optionsDirty = true
        }
    }

    /** Returns true when the key crossed 0 -> 1 (distinct count grew). */
    private fun inc(map: HashMap<String, Int>, key: String): Boolean {
        val prior = map[key]
        map[key] = (prior ?: 0) + 1
        return prior == null
    }

    /** Returns true when the key crossed 1 -> 0 (distinct count shrank). */
    private fun dec(map: HashMap<String, Int>, key: String): Boolean {
        // A missing key leaves the map unchanged and reports no change.
        val prior = map[key] ?: return false
        if (prior <= 1) {
            map.remove(key)
            return true
        }
        map[key] = prior - 1
        return false
    }

    /**
     * Keys are sorted in case-sensitive natural string order and then truncated, so the list holds
     * the alphabetically first valuesLimit values.
     */
    private fun sortedKeys(map: HashMap<String, Int>): List<String> =
        map.keys.sorted().take(valuesLimit)

    /**
     * Returns how many leading entries of [prev] were evicted to form [cur]
     * (a "slide by k"), or -1 when the snapshots are not related by such a
     * slide and counts must be rebuilt. k == 0 means the tail was appended
     * without eviction (or no change).
     */
    private fun slideOffset(prev: List<LogEntry>, cur: List<LogEntry>): Int {
        // Nothing is cached yet, so the whole snapshot is treated as an appended tail with no
        // eviction.
        if (prev.isEmpty()) return 0
        // Going from entries to none is not treated as a slide, so update rebuilds from scratch.
        if (cur.isEmpty()) return -1
        // Example: prev [a,b] and cur [a,b,c] return 0, with c as the tail.
        if (cur.size >= prev.size && samePrefix(prev, cur, prev.size)) return 0
        val first = cur[0]
        // Tries the smallest eviction count first, finding where cur starts inside prev, then
        // checks the overlap entry by entry. Example: prev [a,b,c] and cur [b,c,d] match at k 1
        // with overlap 2, and d is the tail.
        for (k in 1 until prev.size) {
            if (prev[k] !== first) continue
            val overlap = prev.size - k
            // cur must contain the whole rest of prev; otherwise entries vanished from the middle
            // or end.
            if (cur.size < overlap) continue
            var ok = true
            for (i in 0 until overlap) {
                if (prev[k + i] !== cur[i]) {
                    ok = false
                    break
                }
            }
            if (ok) return k
        }
        return -1
    }

    private fun samePrefix(a: List<LogEntry>, b: List<LogEntry>, count: Int): Boolean {
        // Uses identity rather than equality, so equal but distinct entries are treated as
        // different records.
        for (i in 0 until count) if (a[i] !== b[i]) return false
        return true
    }
}
