package com.elsatix.logcactus.presentation.logcat

/**
 * Pre-compute collapsible bracket ranges for foldable JSON/code blocks.
 * Returns start-line → end-line for matched `{`/`[` ... `}`/`]` spans. Simple
 * stack-based pairing.
 */
internal fun bracketPairs(lines: List<String>): Map<Int, Int> {
  val out = HashMap<Int, Int>()
  val stack = ArrayList<Int>()
  lines.forEachIndexed { i, raw ->
    val t = raw.trim()
    when {
      t.startsWith("}") || t.startsWith("]") ->
        stack.removeLastOrNull()?.let { out[it] = i }
      t.endsWith("{") || t.endsWith("[") -> stack.add(i)
    }
  }
  return out
}
