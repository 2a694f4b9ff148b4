package com.elsatix.logcactus.standalone

import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Atomic file writes. */
object AtomicFiles {

    /**
     * Writes [target] atomically by writing [body]'s bytes to a sibling `.tmp` file and then moving
     * it over the target, so an interrupted write leaves the prior file intact rather than a
     * truncated one. Parent directories are created as needed. The `.tmp` file is cleaned up afterwards.
     */
    fun write(target: Path, body: (OutputStream) -> Unit) {
        target.parent?.let { parent -> Files.createDirectories(parent) }
        // Sibling temp file so the atomic move stays on the same filesystem (required by ATOMIC_MOVE).
        val tmp = target.resolveSibling("${target.fileName}.tmp")
        try {
            Files.newOutputStream(tmp).use { out -> body(out) }
            try {
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Filesystem can't do an atomic move: fall back to a plain replace-move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // Always clean up the temp file: a failed write/move must not leave it behind. On
            // success the move already consumed it, so this is a no-op on the normal path.
            runCatching { Files.deleteIfExists(tmp) }
        }
    }

    /** Atomically writes [lines] to [target] as UTF-8, one per line (trailing newline when non-empty). */
    fun writeLines(target: Path, lines: List<String>) {
        write(target) { out ->
            val bytes = lines.joinToString(separator = "\n", postfix = if (lines.isEmpty()) "" else "\n")
                .toByteArray(Charsets.UTF_8)
            out.write(bytes)
        }
    }
}
