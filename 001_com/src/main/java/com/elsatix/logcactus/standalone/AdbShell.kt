package com.elsatix.logcactus.standalone

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Runs a command on one device (`adb -s <serial> shell …`); null on failure or timeout. */
object AdbShell {

    private const val TIMEOUT_SEC = 4L

    fun run(serial: String, command: String): String? = exec(listOf("-s", serial, "shell", command))

    fun exec(args: List<String>, timeoutSec: Long = TIMEOUT_SEC, adb: String = AdbLocator.path()): String? =
        runCatching {
            val proc = ProcessBuilder(listOf(adb) + args).redirectErrorStream(true).start()
            // Read while the command runs, so output beyond the pipe buffer can't block it.
            val output = CompletableFuture.supplyAsync {
                BufferedReader(InputStreamReader(proc.inputStream, StandardCharsets.UTF_8)).use { it.readText() }
            }
            if (proc.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                output.get()
            } else {
                proc.destroyForcibly()
                null
            }
        }.getOrNull()
}
