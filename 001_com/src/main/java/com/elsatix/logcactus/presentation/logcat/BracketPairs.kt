@file:JvmName("CanvasItemKt")

package com.elsatix.logcactus.presentation.logcat

/**
 * Precomputed close-line index for every opening bracket in [lines], so a foldable region can find
 * its matching `}`/`]` in O(1) at fold time. Drops unclosed openers.
 */
fun bracketPairs(lines: List<String>): Map<Int, Int> {
    val pairs = HashMap<Int, Int>()
    val stack = ArrayList<Int>()
    lines.forEachIndexed { i, raw ->
        val t = raw.trim()
        when {
            t.startsWith("}") || t.startsWith("]") -> stack.removeLastOrNull()?.let { pairs[it] = i }
            t.endsWith("{") || t.endsWith("[") -> stack.add(i)
        }
    }
    return pairs
}
