/*
 * Checks LogQueryMatcher against three fixed entries: a system_server start line, a crash line
 * from pid 42, and a DEBUG line from a `:remote` process logged an hour ago. visible builds one
 * matcher per query with the regex, case-sensitivity and `mine` options and keeps the entries it
 * matches, so each assertion states which of the three a query shows.
 */
package com.android.tools.idea.logcat.standalone.core

import kotlin.test.Test
import kotlin.test.assertEquals

class LogQueryMatcherTest {
    private val now = System.currentTimeMillis()
    private val start = LogEntry(now, "INFO", "ActivityManager", 100, "system_server", "android", "Start proc 42:com.ex")
    private val crash = LogEntry(now, "ERROR", "AndroidRuntime", 42, "com.ex", "com.ex", "FATAL EXCEPTION: main")
    /**
     * Logged one hour before now, so `age:10m` leaves it out.
     */
    private val debug = LogEntry(now - 3_600_000, "DEBUG", "Net", 42, "com.ex:remote", "com.ex", "GET /api took 5ms")
    private val all = listOf(start, crash, debug)

    private fun visible(query: String, regex: Boolean = false, caseSensitive: Boolean = false, mine: String = "") =
        LogQueryMatcher(query, regex, caseSensitive, mine).let { m -> all.filter(m::matches) }

    @Test
    fun keysSelectTheirField() {
        assertEquals(listOf(crash), visible("tag:AndroidRuntime"))
        // `level:info` works as a minimum: INFO and ERROR pass, DEBUG does not.
        assertEquals(listOf(start, crash), visible("level:info"))
        assertEquals(listOf(crash), visible("is:crash"))
        assertEquals(listOf(debug), visible("process:remote"))
        assertEquals(listOf(crash, debug), visible("package:com.ex"))
        // A word with no key is matched against the entry, and only the DEBUG message contains
        // `took`.
        assertEquals(listOf(debug), visible("took"))
        assertEquals(listOf(start, crash), visible("age:10m"))
        assertEquals(all, visible(""))
    }

    @Test
    fun regexExactAndCaseModes() {
        assertEquals(listOf(debug), visible("message~:took \\d+ms"))
        assertEquals(listOf(crash, debug), visible("message:\\d+ms|FATAL", regex = true))
        // `=:` requires the whole value, so a prefix fails, and it ignores case unless
        // caseSensitive is set.
        assertEquals(emptyList(), visible("tag=:Android"))
        assertEquals(listOf(crash), visible("tag=:androidruntime"))
        assertEquals(emptyList(), visible("tag=:androidruntime", caseSensitive = true))
        assertEquals(listOf(debug), visible("message:GET"))
        assertEquals(emptyList(), visible("message:get", caseSensitive = true))
    }

    @Test
    fun negationAndBooleanOperators() {
        assertEquals(listOf(start, debug), visible("-tag:AndroidRuntime"))
        assertEquals(listOf(start, debug), visible("!tag:AndroidRuntime"))
        assertEquals(listOf(crash), visible("package:com.ex & level:error"))
        assertEquals(listOf(start, debug), visible("tag:Net | tag:Activity"))
        assertEquals(listOf(crash), visible("(tag:Net | tag:Android) && !tag:Net"))
        assertEquals(listOf(start), visible("\"Start proc\""))
    }

    @Test
    fun sameKeyImplicitTermsAreOred() {
        // Terms that share a key and have no operator are ORed, while a different key is ANDed
        // with them, as the third case shows.
        assertEquals(listOf(start, debug), visible("tag:Net tag:Activity"))
        assertEquals(emptyList(), visible("tag:Net & tag:Activity"))
        assertEquals(listOf(debug), visible("tag:Net tag:Activity package:com.ex"))
    }

    @Test
    fun packageMineResolvesToTheGivenPackage() {
        assertEquals(listOf(start), visible("package:mine", mine = "android"))
        assertEquals(listOf(crash), visible("app:mine level:error", mine = "com.ex"))
    }
}
