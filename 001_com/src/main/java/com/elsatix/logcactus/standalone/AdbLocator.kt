/*
 * Resolves which adb command to run, trying in order a non-blank `logcactus.adb.path` system
 * property, a bundled copy extracted to `~/.logcactus/bin` on Windows or macOS, the first
 * executable candidate among SDK and Homebrew locations, and finally bare `adb` left to PATH
 * lookup. `path()` keeps the first result for the rest of the process, while `locate()` repeats
 * the whole search on every call.
 */
package com.elsatix.logcactus.standalone

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/** Locates the `adb` binary once; falls back to bare `adb` on PATH. */
object AdbLocator {
  /**
   * Because this is lazy, later changes to the property, environment variables or files are not
   * seen by `path()`.
   */
  private val resolved: String by lazy { locate() }

  fun path(): String = resolved

  fun locate(): String {
    // 1. Explicit override always wins.
    System.getProperty("logcactus.adb.path")?.let { if (it.isNotBlank()) return it }

    // 2. Extract bundled ADB from our JAR resources if a bundled version exists.
    extractBundledAdb()?.let { return it }

    // 3. Fall back to searching system paths.
    val home = System.getProperty("user.home")
    val candidates = buildList {
      System.getenv("ANDROID_HOME")?.let { add("$it/platform-tools/adb") }
      System.getenv("ANDROID_SDK_ROOT")?.let { add("$it/platform-tools/adb") }
      System.getenv("LOCALAPPDATA")?.let { add("$it\\Android\\Sdk\\platform-tools\\adb.exe") }      // Windows default SDK
      add("$home/Library/Android/sdk/platform-tools/adb")
      add("/opt/homebrew/bin/adb")
      add("/usr/local/bin/adb")
    }
    for (c in candidates) {
      // runCatching treats a path string that cannot be parsed as not executable, so the scan
      // moves on to the next candidate.
      if (runCatching { Files.isExecutable(Paths.get(c)) }.getOrDefault(false)) return c
    }
    return "adb"
  }

  private val isWindows: Boolean
    get() = System.getProperty("os.name", "").contains("Windows", ignoreCase = true)

  private fun extractBundledAdb(): String? {
    val isMac = System.getProperty("os.name", "").contains("Mac", ignoreCase = true)
    if (!isWindows && !isMac) return null
    
    val targetDir = Paths.get(System.getProperty("user.home"), ".logcactus", "bin")
    val exeName = if (isWindows) "adb.exe" else "adb"
    val target = targetDir.resolve(exeName)
    
    // An existing non-empty executable is reused as is; on Windows the two DLLs are not checked
    // again.
    if (runCatching { Files.isExecutable(target) && Files.size(target) > 0 }.getOrDefault(false)) {
      return target.toString()
    }
    
    return try {
      Files.createDirectories(targetDir)
      val winFiles = listOf("AdbWinApi.dll", "AdbWinUsbApi.dll", "adb.exe")
      val files = if (isWindows) winFiles else listOf("adb")
      for (f in files) {
        val resPath = "logcactus/bin/" + if (isWindows) "win/" else ""
        // Any missing resource returns null, so `locate()` falls through to the system-path
        // search.
        val stream = javaClass.classLoader.getResourceAsStream("$resPath$f") ?: return null
        stream.use {
          Files.copy(it, targetDir.resolve(f), StandardCopyOption.REPLACE_EXISTING)
        }
      }
      // Only the adb executable gets the execute bit, granted to all users because ownerOnly is
      // false.
      target.toFile().setExecutable(true, false)
      target.toString()
    } catch (e: Exception) {
      null
    }
  }
}
