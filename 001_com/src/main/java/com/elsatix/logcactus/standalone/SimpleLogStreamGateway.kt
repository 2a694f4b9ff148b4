package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogStreamGateway
import com.android.tools.idea.logcat.standalone.core.Subscription

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Demo log source that never talks to ADB. It synthesizes a steady stream of
 * [LogEntry] records for the provided device, which lets you see the Logcat
 * console in action without any device attached.
 *
 * There is exactly one active stream per device id; re-subscribing for the
 * same device replaces the previous stream.
 *
 * Each message carries a prefix of varying length of a fixed payload. The
 * interval between lines defaults to about 350ms.
 */
class SimpleLogStreamGateway : LogStreamGateway {

  private companion object {
    val TAGS = listOf(
      "ActivityManager", "DemoApp", "OkHttp", "AudioEffect",
      "system_server", "adbd", "Choreographer",
    )

    // Message filler; each line shows a prefix of varying length.
    private const val PAYLOAD = "audioSchedBoost, set audiohal task boost, pid=2153, tid=6059, ret=0 command() 0xb400007492f06800, cmdCode = 65536"
  }

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val jobs = ConcurrentHashMap<String, Job>()

  // Per-device line counter.
  private val counters = ConcurrentHashMap<String, AtomicInteger>()

  // System property "logcactus.simple.rate" sets the log lines per second of
  // each stream. Default 2.857 = one line every 350ms.
  private val intervalMs: Long =
    (1000.0 / System.getProperty("logcactus.simple.rate", "2.857").toDouble()).toLong().coerceAtLeast(1L)

  // 0 (default) = no synthetic stack traces. Enable with
  // -Dlogcactus.simple.traces=N to emit a multi-line "java.lang.IllegalStateException"
  // AndroidRuntime trace with "\tat ..." frames every N worker ticks.
  private val traceEvery: Int = Integer.getInteger("logcactus.simple.traces", 0)

  // 0 (default) = no synthetic JSON blobs are emitted. Enable with
  // -Dlogcactus.simple.json=N to add a fake "OkHttp Body: {...}" line every N
  // worker ticks.
  private val jsonEvery: Int = Integer.getInteger("logcactus.simple.json", 0)

  override fun subscribe(deviceId: String?, listener: Consumer<LogEntry>): Subscription {
    val key = deviceId ?: ""
    val counter = AtomicInteger(0).also { counters[key] = it }

    // Replace any existing stream for this device.
    jobs.remove(key)?.cancel()

    val job = scope.launch {
      while (isActive) {
        val i = counter.incrementAndGet()
        val level = when {
          i % 10 == 0 -> "ERROR"
          i % 5 == 0 -> "WARN"
          else -> "INFO"
        }
        val tag = TAGS[i % TAGS.size]
        val pid = 1000 + (i % 7)
        listener.accept(
          LogEntry(
            timestamp = Instant.now().toEpochMilli(),
            level = level,
            tag = tag,
            pid = pid,
            processName = "proc$pid",
            packageName = "com.demo.app$pid",
            message = "Demo log line #$i from ${deviceId ?: "unknown"} ${PAYLOAD.substring(0, 20 + (i * 7) % 93)}",
          ),
        )
        // Occasional decorations: a JSON response body, or a multi-line
        // crash trace.
        if (jsonEvery > 0 && i % jsonEvery == 0) {
          // A deliberately large JSON body, kept on one line.
          val items = (1..40).joinToString(",") { n ->
            """{"id":${i * 100 + n},"title":"Item $n of $i","url":"https://cdn.example.com/img/$i/$n.jpeg","tags":["a","b","c"],"ok":true}"""
          }
          listener.accept(
            LogEntry(
              timestamp = Instant.now().toEpochMilli(),
              level = "INFO",
              tag = "OkHttp",
              pid = pid,
              processName = "proc$pid",
              packageName = "com.demo.app$pid",
              message = """Body: {"data":[$items],"page":$i}""",
            ),
          )
        }
        if (traceEvery > 0 && i % traceEvery == 0) {
          val time = Instant.now().toEpochMilli()
          listener.accept(
            LogEntry(time, "ERROR", "AndroidRuntime", pid, "proc$pid", "com.demo.app$pid",
              "java.lang.IllegalStateException: demo #$i"),
          )
          for (frame in 1..12) {
            listener.accept(
              LogEntry(time, "ERROR", "AndroidRuntime", pid, "proc$pid", "com.demo.app$pid",
                "\tat com.demo.app.Main.frame$frame(Main.java:$frame)"),
            )
          }
        }
        delay(intervalMs)
      }
    }
    jobs[key] = job

    return Subscription {
      // A replaced subscription leaves its replacement running.
      jobs.remove(key, job)
      job.cancel()
    }
  }

  override fun clear(deviceId: String?) {
    // Reset the demo counter for this device.
    counters[deviceId ?: ""]?.set(0)
  }
}
