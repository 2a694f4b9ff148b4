/*
 * Starts a daemon thread that repeatedly posts a tiny task to the Swing event thread, sleeps
 * stallMs, and checks whether the task ran. If it did not, the thread appends a stack dump of all
 * threads to a file, once per continuous stall.
 */
package com.elsatix.logcactus.standalone

import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

/** Фоновый сторож: собирает дамп всех потоков, если UI перестаёт реагировать. */
object UiFreezeWatchdog {

    /**
     * @param stallMs сколько ждать ответ UI перед дампом
     */
    fun start(
        stallMs: Long = 5_000L,
        file: File = File(System.getProperty("user.home"), ".logcactus/freeze.log"),
    ) {
        val watchdog = Thread({
            var dumpedForCurrentStall = false
            while (true) {
                // A new flag is made each round, so a task left over from an earlier round cannot
                // mark this round as answered.
                val responded = AtomicBoolean(false)
                runCatching { SwingUtilities.invokeLater { responded.set(true) } }
                Thread.sleep(stallMs)
                if (responded.get()) {
                    // Resetting the flag lets a later, separate stall produce its own dump.
                    dumpedForCurrentStall = false
                    continue
                }
                if (!dumpedForCurrentStall) {
                    dumpedForCurrentStall = true
                    runCatching { dump(file) }
                }
            }
        }, "logcactus-freeze-watchdog")
        // As a daemon thread it does not keep the JVM alive.
        watchdog.isDaemon = true
        watchdog.start()
    }

    private fun dump(file: File) {
        file.parentFile?.mkdirs()
        val sb = StringBuilder()
        sb.append("=== UI не отвечает > ").append(LocalDateTime.now()).append('\n')
        Thread.getAllStackTraces().forEach { (thread, stack) ->
            sb.append("\"").append(thread.name).append("\" ").append(thread.state).append('\n')
            stack.forEach { frame -> sb.append("    at ").append(frame).append('\n') }
        }
        sb.append('\n')
        val content = sb.toString()
        // Once the file passes 512,000 bytes it is emptied before appending. This keeps it near
        // that size plus one dump.
        if (file.exists() && file.length() > 512_000L) {
            file.writeText("")
        }
        file.appendText(content)
    }
}
