/*
 * Lists a device's third-party packages and turns each one into a label and an optional icon PNG
 * on the host. listPackages parses `pm` output into (apkPath, packageName) pairs, and resolveAll
 * takes those pairs. resolveAll first skips packages already in the disk cache. It then passes the
 * rest through device scripts that extract files, `aapt2` analysis on a thread pool, another
 * extraction script, and compositing, linking results across phases by each package's index in the
 * work list. The shared label Properties is loaded at construction, changed during resolveAll and
 * written back to disk. Callers can get two callbacks for the same package: a label-only one, then
 * one carrying the icon.
 */
package com.elsatix.logcactus.standalone

import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/**
 * Discovers the third-party apps installed on a connected device and resolves their labels and
 * icons.
 *
 * Listing uses `adb shell pm list packages -3 -f`. Labels and icon paths are read with `aapt2`
 * from a minimal APK built on the host from each app's `AndroidManifest.xml` and
 * `resources.arsc`. Adaptive icons are composited from their background + foreground layers,
 * which are located via `aapt2 dump xmltree` and `aapt2 dump resources`.
 *
 * Each device-side phase runs as one generated shell script pushed and run with adb, followed by
 * a single pull; the host-side analysis runs on a small thread pool. Labels and icons are cached
 * under `~/.logcactus/app-icons`.
 */
class AppCatalog {
    /**
     * Icons are stored here as `<package>.png`, beside the label properties file.
     */
    private val cacheDir: Path = Paths.get(System.getProperty("user.home"), ".logcactus", "app-icons")
    private val labelCacheFile: Path = cacheDir.resolve("labels.properties")
    /**
     * Must stay below labelCacheFile, because loadLabelCache reads that property while the object
     * is being built; declared earlier, it would see an uninitialised field.
     */
    private val labelCache: Properties = loadLabelCache()

    /** @return label cached from a previous run, or null if we haven't seen this package before. */
    fun cachedLabel(packageName: String): String? = labelCache.getProperty(packageName)

    /** Lists the `(apkPath, packageName)` pairs of user/third-party apps on [serial]. */
    fun listPackages(serial: String): List<Pair<String, String>> {
        val adb = AdbLocator.path()
        // If adb cannot be started, the result is an empty list rather than an exception.
        val process = runCatching {
            ProcessBuilder(adb, "-s", serial, "shell", "pm", "list", "packages", "-3", "-f")
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return emptyList()
        val result = mutableListOf<Pair<String, String>>()
        // A read or wait failure is swallowed, so the list keeps whatever lines were parsed before
        // the failure.
        runCatching {
            process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    parsePackageLine(line)?.let(result::add)
                    line = reader.readLine()
                }
            }
            process.waitFor()
        }
        return result
    }

    /**
     * Example: "package:/data/app/x/base.apk=com.foo" becomes ("/data/app/x/base.apk", "com.foo").
     * The split uses the last '=' because the path itself may contain '='.
     */
    private fun parsePackageLine(line: String): Pair<String, String>? {
        val trimmed = line.trim().removePrefix("package:")
        val eq = trimmed.lastIndexOf('=')
        if (eq < 0) return null
        val apkPath = trimmed.substring(0, eq)
        val pkg = trimmed.substring(eq + 1).trim()
        if (pkg.isEmpty() || apkPath.isEmpty()) return null
        // Both parts are later placed inside single-quoted device shell commands. The two patterns
        // allow no quotes or whitespace, so lines with such characters are dropped.
        if (!SAFE_PACKAGE.matches(pkg) || !SAFE_PATH.matches(apkPath)) return null
        return apkPath to pkg
    }

    /**
     * Resolves each package's label and (where available) icon, invoking [onEach] for every
     * package as soon as it's known. Label-only updates arrive first so the UI can show names
     * immediately, while icons may arrive later as one batched phase completes.
     */
    fun resolveAll(serial: String, packages: List<Pair<String, String>>, onEach: (AppInfo) -> Unit) {
        // Keeps the phase-1 directory so phase 2.5 can reuse the manifest and resources.arsc
        // already pulled for this package.
        data class NeedsDeepResolve(
            val idx: Int,
            val apkPath: String,
            val pkg: String,
            val label: String?,
            val iconXmlPath: String,
            val dir: Path,
        )

        Files.createDirectories(cacheDir)
        // Hits short-circuit on label+icon found on disk so we don't do any work for them.
        val work = mutableListOf<Pair<String /*apk*/, String /*pkg*/>>()
        // A package counts as fully cached only when both its PNG and its label exist; having
        // either one alone still sends it to `work`.
        for ((apkPath, pkg) in packages) {
            val iconPath: Path? = cacheDir.resolve("$pkg.png").takeIf { Files.exists(it) }
            val label = labelCache.getProperty(pkg)
            if (iconPath != null && label != null) {
                onEach(AppInfo(pkg, label, iconPath))
            } else {
                work.add(apkPath to pkg)
            }
        }
        if (work.isEmpty()) return

        // Without aapt2 no labels or icons can be read, so cached labels or raw package names are
        // the only output.
        val aapt = findAapt2()
        if (aapt == null) {
            // No aapt2 available - still fill labels from the cache so names are readable, icons none.
            for ((_, pkg) in work) onEach(AppInfo(pkg, labelCache.getProperty(pkg) ?: pkg, null))
            return
        }

        // Every phase uses a subdirectory under remoteDir and workDir, so the finally block can
        // remove everything with one delete on each side.
        val workDir = Files.createTempDirectory("logcactus-bulk")
        val remoteDir = "/data/local/tmp/lct_appcat"
        var executor: ExecutorService? = null
        try {
            // --- Phase 1: extract the two small resource files for every package in one shell. ---
            val phase1Remote = "$remoteDir/p1"
            // Each package is unzipped into a directory named after its index in `work`. Unzip
            // errors are silenced, so a failed extraction shows up on the host as a missing file.
            val phase1Script = buildString {
                append("rm -rf $phase1Remote; mkdir -p $phase1Remote").append('\n')
                for ((i, pair) in work.withIndex()) {
                    val apkPath = pair.first
                    append("mkdir -p $phase1Remote/$i").append('\n')
                    append("cd $phase1Remote/$i && unzip -o '$apkPath' 'AndroidManifest.xml' 'resources.arsc' >/dev/null 2>&1").append('\n')
                }
            }
            // If the batch step throws, every package falls back to its cached label or package
            // name with no icon.
            val phase1Local = runBulkScript(serial, phase1Script, phase1Remote, workDir.resolve("p1"))
            if (phase1Local == null) {
                for ((_, pkg) in work) onEach(AppInfo(pkg, labelCache.getProperty(pkg) ?: pkg, null))
                return
            }

            // --- Phase 2: run aapt per package in parallel on the host. ---
            executor = Executors.newFixedThreadPool(minOf(8, Runtime.getRuntime().availableProcessors())) { r ->
                Thread(r, "app-catalog").apply { isDaemon = true }
            }
            // Worker threads append to these concurrently, so they are synchronized. Their order
            // follows task completion, not the order of `work`.
            val phase1Resolved = Collections.synchronizedList(mutableListOf<Resolved>())
            val needsDeep = Collections.synchronizedList(mutableListOf<NeedsDeepResolve>())
            // Submitting everything first and then calling get on each future waits for all tasks.
            // A task's exception is rethrown from get.
            work.mapIndexed { idx, (apkPath, pkg) ->
                executor.submit {
                    val pkgDir = phase1Local.resolve(idx.toString())
                    val manifest = pkgDir.resolve("AndroidManifest.xml")
                    val arsc = pkgDir.resolve("resources.arsc")
                    // Only one of the two files missing is enough to report the package with
                    // neither a label nor an icon.
                    if (!Files.exists(manifest) || !Files.exists(arsc)) {
                        phase1Resolved.add(Resolved(idx, apkPath, pkg, null, null)); return@submit
                    }
                    // aapt2 dumps read an APK, so the two extracted files are rezipped into a
                    // minimal one.
                    val mini = pkgDir.resolve("mini.apk")
                    zipEntries(
                        mini,
                        listOf(manifest to "AndroidManifest.xml", arsc to "resources.arsc"),
                    )
                    val badging = runBadging(mini, aapt)
                    val label = badging?.label
                    val iconRef = badging?.iconResPath
                    if (iconRef == null) {
                        phase1Resolved.add(Resolved(idx, apkPath, pkg, label, null)); return@submit
                    }
                    // An icon path that is not XML is treated as a raster and fetched directly in
                    // phase 3.
                    if (!iconRef.endsWith(".xml")) {
                        phase1Resolved.add(Resolved(idx, apkPath, pkg, label, IconSpec.Direct(iconRef))); return@submit
                    }
                    // An XML icon may share its resource entry with raster variants; if one is
                    // found, no adaptive-layer work is needed.
                    val sibling = dumpResources(mini, aapt)?.let { resolveRasterSibling(it, iconRef) }
                    if (sibling != null) {
                        phase1Resolved.add(Resolved(idx, apkPath, pkg, label, IconSpec.Direct(sibling))); return@submit
                    }
                    // Adaptive icons need the XML file itself, which phase 1 did not extract.
                    needsDeep.add(NeedsDeepResolve(idx, apkPath, pkg, label, iconRef, pkgDir))
                }
            }.forEach { it.get() }

            // --- Phase 2.5: for packages with adaptive icons, fetch their XML icon file in one
            //     more batched adb call, then run xmltree on the host to find the layer images. ---
            if (needsDeep.isNotEmpty()) {
                val phase25Remote = "$remoteDir/p25"
                val phase25Script = buildString {
                    append("rm -rf $phase25Remote; mkdir -p $phase25Remote").append('\n')
                    for (entry in needsDeep) {
                        append("mkdir -p $phase25Remote/${entry.idx}").append('\n')
                        append("cd $phase25Remote/${entry.idx} && unzip -o '${entry.apkPath}' '${entry.iconXmlPath}' >/dev/null 2>&1").append('\n')
                    }
                }
                val phase25Local = runBulkScript(serial, phase25Script, phase25Remote, workDir.resolve("p25"))
                if (phase25Local != null) {
                    needsDeep.map { entry ->
                        executor.submit {
                            // Unzip keeps the entry's directory path, so the file sits at
                            // `<idx>/<iconXmlPath>` under the pulled directory.
                            val xmlFile = phase25Local.resolve(entry.idx.toString()).resolve(entry.iconXmlPath)
                            val manifest = entry.dir.resolve("AndroidManifest.xml")
                            val arsc = entry.dir.resolve("resources.arsc")
                            if (!Files.exists(xmlFile)) {
                                phase1Resolved.add(Resolved(entry.idx, entry.apkPath, entry.pkg, entry.label, null)); return@submit
                            }
                            // This archive also holds the icon XML, so `dump xmltree --file` can
                            // find it.
                            val mini2 = entry.dir.resolve("mini3.apk")
                            zipEntries(mini2, listOf(
                                manifest to "AndroidManifest.xml",
                                arsc to "resources.arsc",
                                xmlFile to entry.iconXmlPath,
                            ))
                            val xml = dumpXmlTree(mini2, entry.iconXmlPath, aapt)
                            val resources = dumpResources(mini2, aapt)
                            val composite = if (xml != null && resources != null) {
                                // Example: an attribute line containing "=@0x7f080055" under the
                                // background element gives the entry background → "7f080055".
                                val layers = parseAdaptiveLayerHex(xml)
                                val bgFile = layers["background"]?.let { resolveBestRasterForId(resources, it) }
                                val fgFile = layers["foreground"]?.let { resolveBestRasterForId(resources, it) }
                                // Both layers are required; a monochrome layer, if parsed, is
                                // never used.
                                if (bgFile != null && fgFile != null) {
                                    IconSpec.Composite(bgFile, fgFile)
                                } else null
                            } else null
                            phase1Resolved.add(Resolved(entry.idx, entry.apkPath, entry.pkg, entry.label, composite))
                        }
                    }.forEach { it.get() }
                } else {
                    // If the phase-2.5 pull fails, these packages keep their labels but get no
                    // icon.
                    needsDeep.forEach { phase1Resolved.add(Resolved(it.idx, it.apkPath, it.pkg, it.label, null)) }
                }
            }

            // Every task has already finished through get; this only stops the pool from taking
            // more work.
            executor.shutdown()

            // Label-only results are usable immediately; emit/cache them so the sidebar can
            // populate while icon download and compositing continue.
            for (entry in phase1Resolved) {
                // A missing or blank label falls back to the package name, and that fallback is
                // also cached.
                val label = entry.label?.takeIf { it.isNotBlank() } ?: entry.pkg
                runCatching { labelCache.setProperty(entry.pkg, label) }
                // Every resolved package gets this label-only callback, including those that get a
                // second callback with an icon in phase 4.
                onEach(AppInfo(entry.pkg, label, null))
            }
            runCatching { saveLabelCache() }

            // --- Phase 3: fetch all native icons in one batched adb step. ---
            val nativeIcons = phase1Resolved.filter { it.icon != null }
            // Returning here still leaves labels emitted and saved.
            if (nativeIcons.isEmpty()) return
            val phase3Remote = "$remoteDir/p3"
            val phase3Script = buildString {
                append("rm -rf $phase3Remote; mkdir -p $phase3Remote").append('\n')
                for (entry in nativeIcons) {
                    // Entries whose paths fail the pattern add no commands, so their output files
                    // never appear and phase 4 reports no icon for them.
                    when (val spec = entry.icon!!) {
                        is IconSpec.Direct -> if (SAFE_PATH.matches(spec.path)) {
                            // The `-p` option streams the entry to stdout, which is redirected
                            // into a file named by index, e.g. `3.icon`.
                            append("unzip -o -p '${entry.apkPath}' '${spec.path}' > $phase3Remote/${entry.idx}.icon 2>/dev/null").append('\n')
                        }
                        is IconSpec.Composite -> if (SAFE_PATH.matches(spec.backgroundPath) && SAFE_PATH.matches(spec.foregroundPath)) {
                            append("unzip -o -p '${entry.apkPath}' '${spec.backgroundPath}' > $phase3Remote/${entry.idx}.bg 2>/dev/null").append('\n')
                            append("unzip -o -p '${entry.apkPath}' '${spec.foregroundPath}' > $phase3Remote/${entry.idx}.fg 2>/dev/null").append('\n')
                        }
                    }
                }
            }
            // If the icon batch fails, the function ends after the label callbacks, and no icon
            // callbacks follow.
            val phase3Local = runBulkScript(serial, phase3Script, phase3Remote, workDir.resolve("p3")) ?: return

            // --- Phase 4: composite adaptive layers and save everything to the icon cache. ---
            for (entry in nativeIcons) {
                val label = entry.label?.takeIf { it.isNotBlank() } ?: entry.pkg
                val dest = cacheDir.resolve("${entry.pkg}.png")
                val iconPath: Path? = when (val spec = entry.icon!!) {
                    is IconSpec.Direct -> {
                        val src = phase3Local.resolve("${entry.idx}.icon")
                        // The shell redirection creates the file even when unzip fails, so an
                        // empty file counts as a missing icon.
                        if (Files.exists(src) && Files.size(src) > 0) {
                            runCatching { Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING) }
                            // A failed copy is swallowed, so success is judged by whether the
                            // destination now exists.
                            if (Files.exists(dest)) dest else null
                        } else null
                    }
                    is IconSpec.Composite -> {
                        val bg = phase3Local.resolve("${entry.idx}.bg").takeIf { Files.exists(it) && Files.size(it) > 0 }
                        val fg = phase3Local.resolve("${entry.idx}.fg").takeIf { Files.exists(it) && Files.size(it) > 0 }
                        // The composite is written straight to the cache path, and success is
                        // judged by compositeIcon's return value.
                        if (bg != null && fg != null && compositeIcon(bg, fg, dest)) dest else null
                    }
                }
                // This is the second callback for the package; iconPath can still be null when
                // extraction or compositing failed.
                onEach(AppInfo(entry.pkg, label, iconPath))
            }
        } finally {
            executor?.shutdownNow()
            runCatching { workDir.toFile().deleteRecursively() }
            // Removes the device directories of all phases in one command; failures are ignored.
            runCatching { shell(serial, "rm -rf $remoteDir") }
        }
    }

    private sealed interface IconSpec {
        data class Direct(val path: String) : IconSpec
        data class Composite(val backgroundPath: String, val foregroundPath: String) : IconSpec
    }

    /**
     * idx names the files this package produces in every batch directory, e.g. `p3/<idx>.bg`.
     */
    private data class Resolved(
        val idx: Int,
        val apkPath: String,
        val pkg: String,
        val label: String?,
        val icon: IconSpec?,
    )

    private data class Badging(val label: String?, val iconResPath: String?)

    /**
     * Densities are tried from highest to lowest (640, 480, 320). If none match, the `icon=`
     * attribute on the application line is used. Any exception gives null.
     */
    private fun runBadging(mini: Path, aapt: Path): Badging? {
        return try {
            val process = ProcessBuilder(aapt.toString(), "dump", "badging", mini.toString())
                .redirectErrorStream(true).start()
            // Output is read fully before waitFor, so the child cannot block on a full pipe.
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor()
            val label = Regex("application: label='([^']*)'").find(out)?.groupValues?.get(1)
            val iconM = Regex("application-icon-640:'([^']*)'").find(out)
                ?: Regex("application-icon-480:'([^']*)'").find(out)
                ?: Regex("application-icon-320:'([^']*)'").find(out)
                ?: Regex("application: label='[^']*' icon='([^']*)'").find(out)
            // A blank icon path is treated as having no icon.
            Badging(label, iconM?.groupValues?.get(1)?.takeIf { it.isNotBlank() })
        } catch (e: Exception) { null }
    }

    /**
     * stderr is merged and the exit code is ignored. Error text comes back as the dump and simply
     * matches nothing later.
     */
    private fun dumpResources(mini: Path, aapt: Path): String? = runCatching {
        val process = ProcessBuilder(aapt.toString(), "dump", "resources", mini.toString())
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        out
    }.getOrNull()

    private fun dumpXmlTree(mini: Path, filePath: String, aapt: Path): String? = runCatching {
        val process = ProcessBuilder(aapt.toString(), "dump", "xmltree", mini.toString(), "--file", filePath)
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor()
        out
    }.getOrNull()

    /**
     * A "resource 0x" line opens a block. If a later line in that block mentions the XML path,
     * that block's raster files are chosen. The block closes at the first non-empty line that is
     * neither a file line nor one of the listed header prefixes.
     */
    private fun resolveRasterSibling(resourcesDump: String, xmlIconPath: String): String? {
        val lines = resourcesDump.lines()
        var currentBlockStart = -1
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("resource 0x")) { currentBlockStart = i; continue }
            if (currentBlockStart >= 0 && line.contains(xmlIconPath)) return bestRasterInBlock(lines, currentBlockStart)
            if (currentBlockStart >= 0 && line.isNotEmpty() && !FILE_LINE.matches(line) && !line.startsWith("type ") && !line.startsWith("Package") && !line.startsWith("()")) currentBlockStart = -1
        }
        return null
    }

    private fun resolveBestRasterForId(resourcesDump: String, hex: String): String? {
        val lines = resourcesDump.lines()
        // The trailing space in the prefix stops "7f08001" from matching a line for "7f080012".
        val idx = lines.indexOfFirst { it.trim().startsWith("resource 0x$hex ") }
        if (idx < 0) return null
        return bestRasterInBlock(lines, idx)
    }

    /**
     * Gathers the file lines directly after the block header and stops at the first line that is
     * not one. Only PNG and WebP are kept, and the densest configuration wins. Example: (xhdpi,
     * a.png), (xxhdpi, b.webp) → b.webp, since xxhdpi has index 1 and xhdpi has index 2. A
     * configuration not in the list ranks 999.
     */
    private fun bestRasterInBlock(lines: List<String>, blockStart: Int): String? {
        val entries = mutableListOf<Pair<String, String>>()
        for (j in (blockStart + 1) until lines.size) { val m = FILE_LINE.find(lines[j].trim()) ?: break; entries.add(m.groupValues[1] to m.groupValues[2]) }
        return entries.filter { it.second.endsWith(".png", true) || it.second.endsWith(".webp", true) }.minByOrNull { DENSITY_ORDER.indexOf(it.first).let { i -> if (i < 0) 999 else i } }?.second
    }

    private fun parseAdaptiveLayerHex(xmlDump: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        var currentLayer: String? = null
        for (line in xmlDump.lineSequence()) {
            val l = line.trim()
            val layerMatch = Regex("^E:\\s*(background|foreground|monochrome)\\b").find(l)
            if (layerMatch != null) { currentLayer = layerMatch.groupValues[1]; continue }
            if (currentLayer != null && !result.containsKey(currentLayer!!) && l.startsWith("A:")) {
                Regex("=@0x([0-9a-fA-F]+)").find(l)?.groupValues?.get(1)?.let { result[currentLayer!!] = it }
            }
        }
        return result
    }

    /**
     * The canvas is a square as large as the biggest dimension of either image, and both layers
     * are stretched to fill it. Example: at 432 px, the corner radius is 0.22 × 432 ≈ 95 px.
     * Returns false when either image cannot be decoded or anything throws; otherwise returns
     * ImageIO.write's result.
     */
    private fun compositeIcon(background: Path, foreground: Path, target: Path): Boolean {
        return try {
            val bg = ImageIO.read(background.toFile()) ?: return false
            val fg = ImageIO.read(foreground.toFile()) ?: return false
            val size = maxOf(bg.width, bg.height, fg.width, fg.height)
            val output = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = output.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val radius = size * 0.22
            g.clip = RoundRectangle2D.Double(0.0, 0.0, size.toDouble(), size.toDouble(), radius, radius)
            g.drawImage(bg, 0, 0, size, size, null)
            g.drawImage(fg, 0, 0, size, size, null)
            g.dispose()
            Files.createDirectories(target.parent)
            ImageIO.write(output, "png", target.toFile())
        } catch (e: Exception) { false }
    }

    /**
     * Writes [script] to a temp file, pushes and runs it on-device, then pulls [remoteDir] into
     * [localBase] and returns the pulled directory (or [localBase] itself if no nested directory
     * appeared). Returns `null` if any step throws.
     */
    private fun runBulkScript(
        serial: String,
        script: String,
        remoteDir: String,
        localBase: Path,
    ): Path? {
        val adb = AdbLocator.path()
        return runCatching {
            val localScript = Files.createTempFile("logcactus_bulk", ".sh")
            Files.writeString(localScript, script)
            // nanoTime keeps script names distinct between calls, so phases never overwrite each
            // other's script.
            val remoteScript = "/data/local/tmp/lct_script_${System.nanoTime()}.sh"
            exec(adb, "-s", serial, "push", localScript.toString(), remoteScript)
            // Exit codes from push and run are not checked; only thrown exceptions make this
            // method return null.
            exec(adb, "-s", serial, "shell", "sh", remoteScript)
            runCatching { Files.deleteIfExists(localScript) }
            runCatching { shell(serial, "rm -f $remoteScript") }

            Files.createDirectories(localBase)
            exec(adb, "-s", serial, "pull", remoteDir, localBase.toString())
            // A directory pull usually lands in a subdirectory named after the remote path's last
            // segment, e.g. `p1`. If that subdirectory is absent, localBase itself is used.
            val pulled = localBase.resolve(remoteDir.substringAfterLast('/'))
            if (Files.isDirectory(pulled)) pulled else localBase
        }.getOrNull()
    }

    /**
     * The output is drained so the child cannot block on a full pipe; the result is the process
     * exit code.
     */
    private fun exec(vararg cmd: String): Int {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        p.inputStream.bufferedReader().readText()
        return p.waitFor()
    }

    /**
     * Returns true only when the device command exits 0; any exception gives false.
     */
    private fun shell(serial: String, command: String): Boolean {
        val adb = AdbLocator.path()
        return runCatching {
            val p = ProcessBuilder(adb, "-s", serial, "shell", command).redirectErrorStream(true).start()
            p.inputStream.bufferedReader().readText()
            p.waitFor() == 0
        }.getOrDefault(false)
    }

    /**
     * Entries are written in list order, and any existing archive at target is replaced.
     */
    private fun zipEntries(target: Path, entries: List<Pair<Path, String>>) {
        ZipOutputStream(Files.newOutputStream(target)).use { zos ->
            for ((source, entryName) in entries) { zos.putNextEntry(ZipEntry(entryName)); Files.copy(source, zos); zos.closeEntry() }
        }
    }

    // --- build-tools / SDK discovery ---
    private fun findAapt2(): Path? {
        // A non-blank property overrides all other lookups; if it points nowhere, the result is
        // null and no further search is made.
        System.getProperty("logcactus.aapt2.path")?.takeIf { it.isNotBlank() }?.let { prop ->
            return Paths.get(prop).takeIf { Files.exists(it) }
        }
        Aapt2Locator.bundled()?.let { return it }
        // Lookup order is ANDROID_HOME, then ANDROID_SDK_ROOT, then the platform default location.
        val sdk = System.getenv("ANDROID_HOME")?.takeIf { it.isNotBlank() }
            ?: System.getenv("ANDROID_SDK_ROOT")?.takeIf { it.isNotBlank() }
            ?: defaultSdkRoot()
        val buildTools = Paths.get(sdk, "build-tools")
        if (!Files.isDirectory(buildTools)) return null
        val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
        val exe = if (osName.contains("win")) "aapt2.exe" else "aapt2"
        // Version folders are sorted newest first, e.g. "34.0.0" before "30.0.3". The first one
        // that contains the executable wins.
        Files.list(buildTools).use { stream ->
            return stream
                .filter { Files.isDirectory(it) && Files.exists(it.resolve(exe)) }
                .sorted { a, b -> -compareVersions(a.fileName.toString(), b.fileName.toString()) }
                .findFirst().map { it.resolve(exe) }.orElse(null)
        }
    }

    private fun defaultSdkRoot(): String {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        return when {
            // On Windows, LOCALAPPDATA is preferred, falling back to the usual path under the
            // user's home.
            os.contains("win") -> "${System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local"}\\Android\\Sdk"
            os.contains("mac") -> Paths.get(home, "Library", "Android", "sdk").toString()
            else -> Paths.get(home, "Android", "Sdk").toString()
        }
    }

    /**
     * A missing or unreadable file gives an empty cache, so every package is resolved again.
     */
    private fun loadLabelCache(): Properties {
        val props = Properties()
        if (Files.exists(labelCacheFile)) runCatching { Files.newInputStream(labelCacheFile).use { props.load(it) } }
        return props
    }

    /**
     * Both the directory creation and the write happen inside the caller's runCatching; a failed
     * write only loses persistence.
     */
    private fun saveLabelCache() { Files.createDirectories(cacheDir); runCatching { AtomicFiles.write(labelCacheFile) { labelCache.store(it, null) } } }

    companion object {
        /**
         * A lower index means a more preferred density.
         */
        private val DENSITY_ORDER = listOf("xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi", "ldpi", "tvdpi", "nodpi")
        private val SAFE_PACKAGE = Regex("[\\w.]+")
        private val SAFE_PATH = Regex("[\\w./@+=,:~-]+")
        /**
         * Matches lines such as "(xxhdpi) (file) res/mipmap-xxhdpi/ic.png type=PNG". Group 1 is
         * the configuration and group 2 is the resource path.
         */
        private val FILE_LINE = Regex("^\\((\\w+)\\)\\s*\\(file\\)\\s*(res/[\\w./@+=,-]+)(?:\\s+type=(\\w+))?$")

        /**
         * Compares component by component, treating missing or non-numeric parts as 0. Example:
         * "34.0.0-rc1" is [34,0,0,0], so it equals "34.0.0"; "30" equals "30.0.0".
         */
        internal fun compareVersions(a: String, b: String): Int {
            val pa = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
            val pb = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                if (x != y) return x.compareTo(y)
            }
            return 0
        }
    }
}
