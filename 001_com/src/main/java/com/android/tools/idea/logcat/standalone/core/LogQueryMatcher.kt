/*
 * Filters log entries against a text query that supports key:value terms, quoting, negation with
 * "!" or a leading "-", and "&"/"|" with parentheses. The constructor first swaps package:mine or
 * app:mine for a given package, then tokenizes the query and parses it once into a tree of Node
 * objects. matches() then only walks that tree for each entry. Leaf Terms choose a LogEntry field
 * by key and compare by substring, regex or exact equality. A query that fails to parse, or leaves
 * tokens over, is not rejected: all its words are instead ANDed together.
 */
package com.android.tools.idea.logcat.standalone.core

import java.time.Instant
import java.util.Locale
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class LogQueryMatcher(
  query: String,
  regex: Boolean,
  caseSensitive: Boolean,
  minePackage: String = "",
) {
  /**
   * Built once per matcher; parse errors are caught inside parseExpression, so a bad query still
   * yields a usable tree rather than an exception.
   */
  private val root: Node = parseExpression(resolveMine(query, minePackage), regex, caseSensitive)

  fun matches(entry: LogEntry): Boolean = root.matches(entry)

  /**
   * Declared as a fun interface so a constant node such as TRUE_NODE can be written as a lambda.
   */
  private fun interface Node {
    fun matches(entry: LogEntry): Boolean
  }

  /**
   * The term is exposed so collapseSameKeyTerms can read its key when grouping siblings.
   */
  private class TermNode(val term: Term) : Node {
    override fun matches(entry: LogEntry): Boolean = term.matches(entry)
  }

  private class NotNode(private val child: Node) : Node {
    override fun matches(entry: LogEntry): Boolean = !child.matches(entry)
  }

  private class AndNode(private val children: List<Node>) : Node {
    override fun matches(entry: LogEntry): Boolean = children.all { it.matches(entry) }
  }

  private class OrNode(private val children: List<Node>) : Node {
    override fun matches(entry: LogEntry): Boolean = children.any { it.matches(entry) }
  }

  private data class Token(
    val type: TokenType,
    val text: String,
  )

  private enum class TokenType {
    WORD,
    SYMBOL,
  }

  /**
   * Recursive descent with precedence OR lowest, then AND, then unary NOT, then a parenthesised
   * group or a single word; pos is the only mutable state and moves forward only.
   */
  private class Parser(
    private val tokens: List<Token>,
    private val regex: Boolean,
    private val caseSensitive: Boolean,
  ) {
    private var pos = 0

    fun isAtEnd(): Boolean = pos >= tokens.size

    fun parseExpression(): Node = parseOr()

    private fun parseOr(): Node {
      val parts = mutableListOf(parseAnd())
      while (matchSymbol("|")) {
        parts += parseAnd()
      }
      return if (parts.size == 1) parts[0] else OrNode(parts)
    }

    /**
     * Adjacent terms are ANDed even without "&"; the loop stops at ")" or "|" so the caller
     * (parseOr or a group) can consume them.
     */
    private fun parseAnd(): Node {
      val parts = mutableListOf(parseUnary())
      var explicit = false
      while (!isAtEnd() && !peekSymbol(")") && !peekSymbol("|")) {
        // Any explicit "&" in this run turns off same-key merging, so "tag:a & tag:b" needs both
        // tags while "tag:a tag:b" accepts either.
        if (matchSymbol("&")) {
          explicit = true
        }
        parts += parseUnary()
      }
      if (parts.size == 1) {
        return parts[0]
      }
      return AndNode(if (explicit) parts else collapseSameKeyTerms(parts))
    }

    private fun parseUnary(): Node {
      if (matchSymbol("!")) {
        return NotNode(parseUnary())
      }
      return parsePrimary()
    }

    private fun parsePrimary(): Node {
      if (matchSymbol("(")) {
        val inside = parseExpression()
        consumeSymbol(")")
        return inside
      }
      // A symbol here (for example a trailing "&" or a stray ")") throws, which sends the whole
      // query to fallbackAnd.
      val token = consumeWord()
      return buildNodeFromWord(token.text, regex, caseSensitive)
    }

    private fun matchSymbol(symbol: String): Boolean {
      if (peekSymbol(symbol)) {
        pos++
        return true
      }
      return false
    }

    private fun peekSymbol(symbol: String): Boolean = !isAtEnd() && tokens[pos].type == TokenType.SYMBOL && tokens[pos].text == symbol

    private fun consumeSymbol(symbol: String) {
      if (!matchSymbol(symbol)) {
        throw IllegalStateException("Expected symbol: $symbol")
      }
    }

    private fun consumeWord(): Token {
      if (!isAtEnd() && tokens[pos].type == TokenType.WORD) {
        return tokens[pos++]
      }
      throw IllegalStateException("Expected filter term")
    }
  }

  private class Term(
    private val key: String,
    private val value: String,
    regex: Boolean,
    private val caseSensitive: Boolean,
    forceRegex: Boolean,
    private val exact: Boolean = false,
  ) {
    /**
     * An exact (=) term never uses regex even when the matcher-wide regex flag is on; "~" turns
     * regex on for this term alone.
     */
    private val regex: Boolean = !exact && (forceRegex || regex)
    /**
     * Null when regex is off, the value is empty or the pattern does not compile; match() then
     * treats the value as plain substring text.
     */
    private val compiled: Pattern? = compile(value, this.regex, caseSensitive)

    fun matches(entry: LogEntry): Boolean =
      when (key) {
        "message", "line" -> match(entry.message)
        "tag" -> match(entry.tag)
        "level" -> matchLevel(entry)
        "is" -> matchIs(entry)
        "process" -> match(entry.processName.ifEmpty { entry.pid.toString() })
        "name" -> match(entry.packageName)
        "package", "app" ->
          // An unresolved "mine" falls back to the package given by a system property, if any.
          if (value.equals("mine", ignoreCase = true)) {
            // Only reached when "mine" was not replaced at construction; with no property set, the
            // term matches every entry.
            val mine = System.getProperty("logcactus.package", "")
            if (mine.isEmpty()) true else matchesExact(mine, entry.packageName)
          } else {
            match(entry.packageName)
          }
        "age" -> matchAge(entry)
        else -> match(entry.message)
      }

    fun keyForMerge(): String = key

    private fun matchLevel(entry: LogEntry): Boolean {
      // The value is treated as a minimum level when it is a prefix of a known level name: "w"
      // gives WARN (rank 3), so WARN, ERROR and ASSERT pass and INFO does not.
      val wantedRank = levelRank(value)
      if (wantedRank != null) {
        // An entry whose level is not a recognised name never passes a rank filter.
        val actualRank = levelRank(entry.level) ?: return false
        return actualRank >= wantedRank
      }
      // A value that is not a level prefix falls back to an ordinary text or regex match on the
      // level string.
      return match(entry.level)
    }

    private fun levelRank(text: String): Int? {
      val token = text.trim().uppercase(Locale.ROOT)
      if (token.isEmpty()) {
        return null
      }
      val index =
        LEVELS.indexOfFirst { level ->
          level.startsWith(token)
        }
      return if (index >= 0) index else null
    }

    private fun matchIs(entry: LogEntry): Boolean {
      val kind = value.lowercase(Locale.ROOT)
      return when (kind) {
        "crash" -> {
          // The level is compared exactly and case-sensitively with "ERROR", whatever the
          // caseSensitive setting.
          entry.level == "ERROR" && entry.message.contains("FATAL EXCEPTION")
        }

        "stacktrace" -> {
          entry.message.contains("\tat ")
        }

        "firebase" -> {
          entry.tag.contains("firebase", ignoreCase = true) ||
            entry.packageName.contains("firebase", ignoreCase = true) ||
            entry.message.contains("firebase", ignoreCase = true)
        }

        else -> {
          // Unknown is: kinds are matched as text against the level field.
          match(entry.level)
        }
      }
    }

    private fun matchAge(entry: LogEntry): Boolean {
      val maxAgeMs = parseAgeToMillis(value)
      // An empty or unparseable age disables the filter and matches everything.
      if (maxAgeMs < 0L) {
        return true
      }
      // Timestamps later than now are clamped to age zero, so they always pass; for example with
      // "5m" an entry is kept when it is at most 300000 ms old.
      val entryAge = (Instant.now().toEpochMilli() - entry.timestamp).coerceAtLeast(0L)
      return entryAge <= maxAgeMs
    }

    private fun match(input: String): Boolean {
      // An empty value, such as "tag:", matches any entry.
      if (value.isEmpty()) {
        return true
      }
      if (exact) {
        return matchesExact(value, input)
      }
      return if (!regex) {
        if (caseSensitive) input.contains(value) else input.lowercase().contains(value.lowercase())
      } else {
        val pattern = compiled
        if (pattern == null) {
          if (caseSensitive) input.contains(value) else input.lowercase().contains(value.lowercase())
        } else {
          pattern.matcher(input).find()
        }
      }
    }

    @Suppress("SameParameterValue")
    private fun matchesExact(expected: String, actual: String): Boolean =
      if (caseSensitive) {
        expected == actual
      } else {
        expected.equals(actual, ignoreCase = true)
      }

    companion object {
      private val LEVELS = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT")

      /**
       * Flags add Unicode case folding when case-insensitive; a syntax error returns null and does
       * not throw.
       */
      private fun compile(
        value: String,
        regex: Boolean,
        caseSensitive: Boolean,
      ): Pattern? {
        if (!regex || value.isEmpty()) {
          return null
        }
        val flags = if (caseSensitive) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        return try {
          Pattern.compile(value, flags)
        } catch (_: PatternSyntaxException) {
          null
        }
      }

      private fun parseAgeToMillis(raw: String): Long {
        var value = raw.trim().lowercase()
        if (value.isEmpty()) {
          return -1L
        }

        // A bare number counts as seconds; "2h" strips the suffix and gives 2 × 3600000 = 7200000
        // ms.
        var multiplier = 1000L
        when (value.last()) {
          's' -> {
            multiplier = 1000L
            value = value.dropLast(1)
          }
          'm' -> {
            multiplier = 60L * 1000L
            value = value.dropLast(1)
          }
          'h' -> {
            multiplier = 60L * 60L * 1000L
            value = value.dropLast(1)
          }
          'd' -> {
            multiplier = 24L * 60L * 60L * 1000L
            value = value.dropLast(1)
          }
        }

        val amount = value.toLongOrNull() ?: return -1L
        // Negative amounts are raised to zero, so "-5m" keeps only entries whose age is zero.
        return amount.coerceAtLeast(0L) * multiplier
      }
    }
  }

  companion object {
    private val KNOWN_KEYS = setOf("tag", "level", "is", "message", "line", "process", "package", "app", "name", "age")

    /**
     * Returned for blank queries and for queries with no words; it matches every entry.
     */
    private val TRUE_NODE = Node { true }

    /**
     * The negative lookahead keeps words such as "mine.debug" or "miner" from being replaced.
     */
    private val MINE_TERM = Regex("\\b(package|app):mine(?![\\w.])", RegexOption.IGNORE_CASE)

    private fun resolveMine(
      query: String,
      minePackage: String,
    ): String {
      if (minePackage.isBlank()) {
        return query
      }
      // Keeps the key the user typed: "app:mine" with package com.x becomes "app:com.x".
      return MINE_TERM.replace(query) { match -> "${match.groupValues[1]}:$minePackage" }
    }

    private fun parseExpression(
      query: String,
      regex: Boolean,
      caseSensitive: Boolean,
    ): Node {
      val trimmed = query.trim()
      if (trimmed.isEmpty()) {
        return TRUE_NODE
      }

      val tokens = tokenize(trimmed)
      if (tokens.isEmpty()) {
        return TRUE_NODE
      }

      return try {
        val parser = Parser(tokens, regex, caseSensitive)
        val parsed = parser.parseExpression()
        // Leftover tokens, as in "tag:a )", mean the parse did not cover the query, so the lenient
        // fallback is used.
        if (parser.isAtEnd()) parsed else fallbackAnd(tokens, regex, caseSensitive)
      } catch (_: RuntimeException) {
        fallbackAnd(tokens, regex, caseSensitive)
      }
    }

    /**
     * Double-quoted text is taken literally, whitespace and symbols included, and the quotes are
     * dropped; an unclosed quote runs to the end. "-" is not a symbol here and is handled per
     * word.
     */
    private fun tokenize(query: String): List<Token> {
      val out = mutableListOf<Token>()
      val buf = StringBuilder()
      var inQuote = false
      var i = 0
      while (i < query.length) {
        val c = query[i]
        when {
          inQuote -> {
            if (c == '"') {
              inQuote = false
            } else {
              buf.append(c)
            }
          }
          c == '"' -> inQuote = true
          c.isWhitespace() -> {
            flushWord(buf, out)
          }
          // "&&" and "||" give the same tokens as single "&" and "|".
          c == '&' && i + 1 < query.length && query[i + 1] == '&' -> {
            flushWord(buf, out)
            out += Token(TokenType.SYMBOL, "&")
            i++
          }
          c == '|' && i + 1 < query.length && query[i + 1] == '|' -> {
            flushWord(buf, out)
            out += Token(TokenType.SYMBOL, "|")
            i++
          }
          c == '&' || c == '|' || c == '(' || c == ')' || c == '!' -> {
            flushWord(buf, out)
            out += Token(TokenType.SYMBOL, c.toString())
          }
          else -> buf.append(c)
        }
        i++
      }
      flushWord(buf, out)
      return out
    }

    private fun flushWord(
      buf: StringBuilder,
      out: MutableList<Token>,
    ) {
      if (buf.isEmpty()) {
        return
      }
      out += Token(TokenType.WORD, buf.toString())
      buf.setLength(0)
    }

    /**
     * Symbols are dropped, so negation by "!", grouping and OR are lost here; a leading "-" on a
     * word still negates it.
     */
    private fun fallbackAnd(
      tokens: List<Token>,
      regex: Boolean,
      caseSensitive: Boolean,
    ): Node {
      val terms =
        tokens
          .filter { it.type == TokenType.WORD }
          .map { buildNodeFromWord(it.text, regex, caseSensitive) }
      if (terms.isEmpty()) {
        return TRUE_NODE
      }
      return AndNode(terms)
    }

    private fun buildNodeFromWord(
      raw: String,
      regex: Boolean,
      caseSensitive: Boolean,
    ): Node {
      // A lone "-" is not a negation and is searched for as message text.
      if (raw.startsWith("-") && raw.length > 1) {
        return NotNode(TermNode(buildTerm(raw.substring(1), regex, caseSensitive)))
      }
      return TermNode(buildTerm(raw, regex, caseSensitive))
    }

    private fun buildTerm(
      raw: String,
      regex: Boolean,
      caseSensitive: Boolean,
    ): Term {
      val colon = raw.indexOf(':')
      // The key is found before the first colon, with trailing "~" or "=" ignored for the lookup;
      // "foo:bar" or ":x" is searched in full as message text.
      if (colon > 0 && KNOWN_KEYS.contains(raw.substring(0, colon).trimEnd('~', '=').lowercase())) {
        var key = raw.substring(0, colon).lowercase()
        val value = raw.substring(colon + 1)
        var forceRegex = false
        var forceExact = false
        if (key.endsWith("~")) {
          forceRegex = true
          key = key.dropLast(1)
        } else if (key.endsWith("=")) {
          forceExact = true
          key = key.dropLast(1)
        }
        return Term(key, value, regex, caseSensitive, forceRegex, forceExact)
      }
      // Plain words carry no force flags, so they follow the matcher's own regex setting.
      return Term("message", raw, regex, caseSensitive, false)
    }

    // Implicitly combined terms sharing a key are ORed together at the position of the first one.
    private fun collapseSameKeyTerms(parts: List<Node>): List<Node> {
      val out = mutableListOf<Node>()
      val firstIndexByKey = LinkedHashMap<String, Int>()
      val termsByKey = LinkedHashMap<String, MutableList<Node>>()
      for (part in parts) {
        if (part !is TermNode) {
          out += part
          continue
        }
        val key = part.term.keyForMerge()
        termsByKey.getOrPut(key) { mutableListOf() } += part
        if (firstIndexByKey[key] == null) {
          firstIndexByKey[key] = out.size
          out += part
        }
      }
      for ((key, nodes) in termsByKey) {
        if (nodes.size < 2) {
          continue
        }
        val index = firstIndexByKey[key] ?: continue
        // The first occurrence already sits at this index; it is replaced by the OR of every term
        // with that key, and later occurrences were never added to out.
        out[index] = OrNode(nodes)
      }
      return out
    }
  }
}
