package com.elsatix.logcactus.standalone

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * Ensures a runnable `aapt2` exists on Windows and macOS by extracting a bundled one into
 * `~/.logcactus/bin`. Returns null when unavailable.
 */
object Aapt2Locator {
  private val windows = System.getProperty("os.name", "").contains("Windows", ignoreCase = true)

  /** A usable `aapt2` path, extracting a bundled one on macOS/Windows, or null. */
  fun bundled(): Path? {
    val isMac = System.getProperty("os.name", "").contains("Mac", ignoreCase = true)
    if (!windows && !isMac) return null
    val exeName = if (windows) "aapt2.exe" else "aapt2"
    val target = Paths.get(System.getProperty("user.home"), ".logcactus", "bin", exeName)
    if (runCatching { Files.isExecutable(target) && Files.size(target) > 0 }.getOrDefault(false)) return target
    return try {
      Files.createDirectories(target.parent)
      val resource = (if (windows) "logcactus/bin/win/" else "logcactus/bin/") + exeName
      val stream = javaClass.classLoader.getResourceAsStream(resource) ?: return null
      val tmp = target.resolveSibling(exeName + ".tmp")
      stream.use { Files.copy(it, tmp, StandardCopyOption.REPLACE_EXISTING) }
      tmp.toFile().setExecutable(true, false)
      Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
      target
    } catch (e: Exception) {
      null
    }
  }
}
