package com.elsatix.logcactus.plugin

import androidx.compose.runtime.snapshots.Snapshot
import com.intellij.openapi.project.Project
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.test.fail

/**
 * One tab as LogcatTabs joins it: a session in the stand-in project [dir] over the device stand-in
 * (surefire points `logcactus.adb.path` at stubs/adb, whose logcat prints [records]).
 */
internal class StandInTab(dir: File, vararg records: String, live: Boolean = true) : AutoCloseable {
    val project = Project(dir)
    val failures = CopyOnWriteArrayList<Throwable>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> failures += e })
    val session: LogcatSession

    init {
        if (records.isNotEmpty()) LOG.writeText(records.joinToString(""))
        session = LogcatSession(project, scope, ViewOptions.getInstance(project), DeviceMonitor.getInstance(project), live = live)
        session.start()
    }

    /** Waits for [cond], passing state changes on as the IDE's Compose host does between frames. */
    fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Snapshot.sendApplyNotifications()
            Thread.sleep(25)
        }
    }

    override fun close() {
        session.dispose()
        project.dispose()
        LOG.delete()
    }

    companion object {
        const val EMU = "emulator-5554"
        const val APP = "com.example.app"
        private val LOG = File(System.getenv("LOGCACTUS_ADB_LOGCAT"))
        private val STAMP = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
        private val BASE = LocalDateTime.now().minusSeconds(20)

        /** One `logcat -v long` record [ms] after a base time: its header, then one message per line. */
        fun rec(ms: Long, pid: Int, level: Char, tag: String, vararg lines: String) =
            "[ ${STAMP.format(BASE.plusNanos(ms * 1_000_000))}  $pid: $pid $level/$tag ]\n${lines.joinToString("\n")}\n\n"

        /** Five lines from the stand-in's processes (100 system_server, 4321 the app, 4400 its :remote) and a crash. */
        val RECORDS = arrayOf(
            rec(0, 100, 'I', "ActivityManager", "Start proc 4321:com.example.app"),
            rec(1, 4321, 'D', "MainActivity", "onCreate"),
            rec(2, 4400, 'W', "SyncService", "Slow sync"),
            rec(3, 4321, 'E', "AndroidRuntime", "FATAL EXCEPTION: main", "Process: com.example.app, PID: 4321",
                "java.lang.IllegalStateException: boom", "\tat com.example.app.MainActivity.onCreate(MainActivity.kt:42)"),
            rec(4000, 100, 'I', "ActivityManager", "Process com.example.app (pid 4321) has died"),
        )
        const val LINES = 8
    }
}
