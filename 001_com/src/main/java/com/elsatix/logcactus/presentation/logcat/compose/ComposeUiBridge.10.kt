package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.LevelColors
import com.elsatix.logcactus.presentation.logcat.LogRenderCache
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowDetails
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.presentation.logcat.UrlDetails
import com.elsatix.logcactus.standalone.AppCatalog
import com.elsatix.logcactus.standalone.TagPalette
import com.elsatix.logcactus.standalone.ThemePalette
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.IdentityHashMap

class ComposeUiBridge : UiHost {
    /** Index of the top canvas item in view; stack-frame jumps start from it. */
    @Volatile private var canvasTopIndex: Int = 0
    private var regex = false
    private var palette: ThemePalette
    private val renderCache: LogRenderCache
    private val appCatalog: AppCatalog

    private var baseRows: List<RenderedLine> = emptyList()
    private val expandedEntries = IdentityHashMap<LogEntry, Boolean>()
    private val stackFolder: StackFolder

    /** Whether rows are handed to the canvas instead of being rendered and folded here. */
    private val canvasMode: Boolean
    /** Character spacing passed to JSON highlighting when lines wrap. */
    @Volatile private var canvasCharSp: Float = 0f
    private val JSON_MIN_PREFIX: Int

    @Volatile var canvasTextBuilds: Long = 0L

    /** Width of the columns before the message, so detail lines line up with it. */
    private fun canvasPrefixLength(entry: LogEntry): Int =
        (formatLine(entry, null).length - entry.message.length).coerceIn(0, 160)

    /** Display text of a canvas row; search matching uses the same text. */
    fun canvasItemText(item: CanvasItem, previousTag: String? = null): AnnotatedString {
        canvasTextBuilds++
        val entry = item.entry
        return when (item.kind) {
            CanvasItem.Kind.ENTRY -> formatLine(entry, previousTag)
            CanvasItem.Kind.STACK -> {
                val label = if (item.expanded) "\u25be hide ${item.hidden.size} stack frames"
                else "\u25b8 ${item.hidden.size} stack frames"
                AnnotatedString(" ".repeat(canvasPrefixLength(entry)) + label)
            }
            CanvasItem.Kind.HEAD -> {
                val base = formatLine(entry, previousTag)
                // Cut the line where the payload starts inside the message.
                val cut = base.length - (entry.message.length - item.payloadStart)
                if (base.text.endsWith(entry.message) && cut >= 0 && cut <= base.length) {
                    base.subSequence(0, cut)
                } else {
                    base
                }
            }
            CanvasItem.Kind.DETAIL ->
                if (item.json) {
                    JsonHighlight.line(
                        " ".repeat(maxOf(canvasPrefixLength(entry), JSON_MIN_PREFIX)),
                        item.line,
                        jsonColors(),
                        if (wrapLines) canvasCharSp else 0f,
                    )
                } else {
                    AnnotatedString(" ".repeat(canvasPrefixLength(entry)) + item.line)
                }
        }
    }

    /** Search matches per canvas row, plus the current one. */
    class CanvasHighlight(val byRow: Map<Int, List<SearchMatch>>, val current: SearchMatch?)

    class CanvasScroll(val entry: LogEntry, val item: CanvasItem? = null)

    var canvasSearchHighlight by mutableStateOf<CanvasHighlight?>(null)
    private val canvasSearchText = IdentityHashMap<CanvasItem, String>()

    private var canvasSearchSignature: String? = null

    fun canvasSearchMatches(pattern: Regex, items: List<CanvasItem>): List<SearchMatch> {
        val signature = renderSignature()
        // Drop cached row texts when the rendering changed or the cache grew too large.
        if (signature != canvasSearchSignature || canvasSearchText.size > items.size * 2 + 2000) {
            canvasSearchText.clear()
            canvasSearchSignature = signature
        }
        val result = ArrayList<SearchMatch>()
        for (i in items.indices) {
            val item = items[i]
            val text = canvasSearchText.getOrPut(item) {
                canvasItemText(item, if (hideDuplicateTags && i > 0) items[i - 1].entry.tag else null).text
            }
            for (m in pattern.findAll(text)) {
                if (m.range.isEmpty() && m.value.isEmpty()) continue
                result.add(SearchMatch(i, m.range.first, m.range.last + 1))
            }
        }
        return result
    }

    fun scrollCanvasToItem(index: Int) {
        val item = canvasItems.getOrNull(index) ?: return
        canvasScrollRequest = CanvasScroll(item.entry, item)
    }

    /** Scrolls to the next (or previous) stack frame, wrapping around the item list. */
    fun jumpToStackFrameCanvas(forward: Boolean) {
        val items = canvasItems
        if (items.isEmpty()) return
        val n = items.size
        val from = canvasTopIndex.coerceIn(0, n - 1)
        for (step in 1..n) {
            val item = items[if (forward) (from + step).mod(n) else (from - step).mod(n)]
            if (item.kind == CanvasItem.Kind.STACK ||
                item.kind == CanvasItem.Kind.ENTRY && StackFolder.isFrame(item.entry.message)
            ) {
                canvasScrollRequest = CanvasScroll(item.entry, item)
                return
            }
        }
    }

    fun levelColors(level: String): LevelColors = levelColor(level)

    fun isDarkTheme(): Boolean = awtToCompose(palette.uiBgEven).luminance() < 0.5f

    fun jsonColors(): JsonColors = if (isDarkTheme()) JsonColors.DARK else JsonColors.LIGHT

    fun canvasSignature(): String = renderSignature()

    fun changeFoldStacks(value: Boolean) {
        foldStacks = value
        foldVersion++
        refoldAll()
    }

    fun changeAutoExpandJson(value: Boolean) {
        autoExpandJson = value
        expandedEntries.clear() // re-apply fresh to all entries
        foldVersion++
        refoldAll()
    }

    fun changeAutoExpandUrls(value: Boolean) {
        autoExpandUrls = value
        expandedEntries.clear() // re-apply fresh to all entries
        foldVersion++
        refoldAll()
    }

    fun isDetailExpanded(entry: LogEntry): Boolean {
        val mode = if (UrlDetails.mayContainUrl(entry.message)
            && RowDetails.expansion(entry.message)?.url == true
        ) autoExpandUrls else autoExpandJson
        return mode != expandedEntries.containsKey(entry)
    }

    fun toggleExpanded(line: RenderedLine) {
        val key = line.fold?.key ?: line.entry
        if (expandedEntries.remove(key) == null) {
            if (expandedEntries.size >= 500) {
                expandedEntries.clear()
            }
            expandedEntries[key] = true
        }
        foldVersion++
        refoldAll()
    }

    var foldBypassForSearch: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            foldVersion++
            refoldAll()
        }

    private var lastThemeCheckAt = 0L
    private var lastThemeStamp = 0L
    /** Last-modified time of the theme config file, re-read at most once per second;
     * 0 when there is no such file. */
    private fun themeFileStamp(): Long {
        val now = System.currentTimeMillis()
        if (now - lastThemeCheckAt < 1000L) return lastThemeStamp
        lastThemeCheckAt = now
        lastThemeStamp = ThemePalette.resolveConfigPath()?.toFile()?.lastModified() ?: 0L
        return lastThemeStamp
    }

    private fun invalidateRenderedCache() {
        renderCache.invalidate()
    }

    /** Renders the rows and folds them; in canvas mode the canvas takes the raw rows. */
    private fun renderRows(rows: List<LogEntry>): List<RenderedLine> {
        if (canvasMode) { canvasRows = rows; refoldCanvas(); return emptyList() }
        baseRows = renderCache.render(rows)
        return foldRows()
    }

    private var foldedFor: List<RenderedLine>? = null
    /** Version of the folding settings and expansions; bumped on every change to them. */
    private var foldVersion = 0
    private var foldedVersion = -1
    private var foldedResult: List<RenderedLine> = emptyList()

    private fun foldRows(): List<RenderedLine> {
        if (foldedFor === baseRows && foldedVersion == foldVersion) return foldedResult
        val result = stackFolder.fold(
            baseRows,
            foldStacks && !foldBypassForSearch,
            { expandedEntries.containsKey(it) },
            expandedEntries.isNotEmpty(),
            autoExpandJson,
            autoExpandUrls,
        )
        foldedFor = baseRows; foldedVersion = foldVersion; foldedResult = result
        return result
    }

    private fun renderSignature(): String = listOf(
        level, regex, caseSensitive, selectedProcess.label, showTime, showTag, showAppName,
        showProcess, hideDuplicateTags, timeWidth, tagWidth, appNameWidth, processWidth,
        knownApps.size, palette.levelError.rgb, palette.levelWarn.rgb, palette.levelInfo.rgb,
        palette.levelDebug.rgb, palette.levelVerbose.rgb, palette.uiBgEven.rgb,
    ).joinToString("|")

    private fun formatLine(entry: LogEntry, previousTag: String?): AnnotatedString =
        buildAnnotatedString {
            if (showTime) append(fit(TIME_FORMAT.format(Instant.ofEpochMilli(entry.timestamp)), timeWidth) + "  ")
            if (showTag) {
                if (hideDuplicateTags && previousTag != null && entry.tag == previousTag) {
                    append(" ".repeat(tagWidth))
                } else {
                    // Tags are colored per tag via TagPalette.
                    withStyle(SpanStyle(color = TagPalette.colorFor(entry.tag))) {
                        append(fit(entry.tag, tagWidth))
                    }
                }
                append("  ")
            }
            if (showAppName) {
                // Only the cached app label is used, falling back to the package or process name.
                val label = appCatalog.cachedLabel(entry.packageName)
                val app = label?.takeIf { it.isNotBlank() } ?: entry.packageName.ifBlank { entry.processName }
                append(fit(app, appNameWidth) + "  ")
            }
            if (showProcess) {
                val proc = entry.processName.ifBlank { entry.pid.toString() }
                append(fit(proc, processWidth) + "  ")
            }
            appendMessage(entry.message)
        }

    /** Appends the message, turning URLs into underlined, annotated links. */
    private fun AnnotatedString.Builder.appendMessage(message: String) {
        if (!message.contains("://")) {
            append(message)
            return
        }
        var last = 0
        for (m in URL_PATTERN.findAll(message)) {
            val url = m.value.trimEnd('.', ',', ';', ')', ']', '}', ':')
            if (url.length < 9) continue
            val start = m.range.first
            append(message.substring(last, start))
            pushStringAnnotation("URL", url)
            withStyle(SpanStyle(color = LINK_COLOR, textDecoration = TextDecoration.Underline)) {
                append(url)
            }
            pop()
            last = start + url.length
        }
        append(message.substring(last))
    }

    companion object {
        private val TIME_FORMAT: DateTimeFormatter
        private val URL_PATTERN: Regex
        private val LINK_COLOR: Color
    }
}
