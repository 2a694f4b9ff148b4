/*
 * Compares two log sessions by reducing each one to three summaries: error lines counted by masked
 * "tag: message" text, crash groups counted by title, and the set of tags. compute builds these
 * summaries for both sides and keeps only the keys found on one side, so a key present in both
 * sessions never appears in the result, even if its count changed. toMarkdown then renders a Diff
 * as a heading, a line-count line and six bulleted sections.
 */
package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogLevel

/** Compares a saved baseline session with the current buffer: new / gone errors, crashes and tags. */
object SessionDiff {
    /**
     * The hex branch is tried first, so "0x1f" becomes a single "#"; with only the digit branch it
     * would become "#x#". A bare "0x" with no hex digit falls through to the digit branch and
     * becomes "#x".
     */
    private val NUMBER = Regex("0x[0-9a-fA-F]+|\\d+")

    /**
     * Each pair is a key with its count on the side where it was found. For errors the key is
     * "tag: masked message", and for crashes it is a crash group title.
     */
    class Diff(
        val baselineLines: Int,
        val currentLines: Int,
        val newErrors: List<Pair<String, Int>>,
        val goneErrors: List<Pair<String, Int>>,
        val newCrashes: List<Pair<String, Int>>,
        val goneCrashes: List<Pair<String, Int>>,
        val newTags: List<String>,
        val goneTags: List<String>,
    )

    fun compute(baseline: List<LogEntry>, current: List<LogEntry>): Diff {
        val baseErrors = errors(baseline)
        val currentErrors = errors(current)
        val baseCrashes = crashes(baseline)
        val currentCrashes = crashes(current)
        // Tags are compared as sets, so how often a tag occurs is ignored and only its presence
        // counts.
        val baseTags = baseline.mapTo(HashSet()) { it.tag }
        val currentTags = current.mapTo(HashSet()) { it.tag }
        // The first map passed to onlyIn is the side whose counts are kept. "New" takes keys in
        // current but not in baseline, and "gone" takes the reverse.
        return Diff(
            baseline.size,
            current.size,
            onlyIn(currentErrors, baseErrors),
            onlyIn(baseErrors, currentErrors),
            onlyIn(currentCrashes, baseCrashes),
            onlyIn(baseCrashes, currentCrashes),
            (currentTags - baseTags).sorted(),
            (baseTags - currentTags).sorted(),
        )
    }

    fun toMarkdown(diff: Diff, baseName: String, currentName: String): String = buildString {
        append("## $currentName compared with $baseName\n\n")
        append("Lines: ${diff.baselineLines} in $baseName, ${diff.currentLines} in $currentName\n")
        // Error keys are wrapped in backticks so masked messages show literally. Crash titles are
        // written as plain text.
        section("New errors", diff.newErrors.map { (text, n) -> "`$text` ×$n" })
        section("Gone errors", diff.goneErrors.map { (text, n) -> "`$text` ×$n" })
        section("New crashes", diff.newCrashes.map { (text, n) -> "$text ×$n" })
        section("Gone crashes", diff.goneCrashes.map { (text, n) -> "$text ×$n" })
        section("New tags", diff.newTags)
        section("Gone tags", diff.goneTags)
    }

    private fun StringBuilder.section(title: String, items: List<String>) {
        append("\n### $title (${items.size})\n")
        // An empty section still prints its heading with a count of 0 and a "- none" item, so all
        // six headings are always present.
        if (items.isEmpty()) append("- none\n") else items.forEach { append("- ").append(it).append('\n') }
    }

    /**
     * Keeps the entries of side whose key is absent from other and sorts them by count, largest
     * first. The sort is stable, so ties keep the map's iteration order. For example, side {a=1,
     * b=3} and other {a=9} give [(b, 3)].
     */
    private fun onlyIn(side: Map<String, Int>, other: Map<String, Int>): List<Pair<String, Int>> =
        side.filterKeys { it !in other }.toList().sortedByDescending { it.second }

    /** Error lines by tag and message, numbers masked so the same error with other values counts once. */
    private fun errors(entries: List<LogEntry>): Map<String, Int> =
        entries.filter { LogLevel.isAtLeast(it.level, "ERROR") }
            .groupingBy { "${it.tag}: ${it.message.replace(NUMBER, "#").take(160)}" }
            .eachCount()

    /**
     * Each call feeds a fresh CrashTracker, so the two sessions never share crash state. associate
     * keeps the last group when two groups have the same title.
     */
    private fun crashes(entries: List<LogEntry>): Map<String, Int> =
        CrashTracker().apply { feed(entries) }.groups().associate { it.title to it.count }
}
