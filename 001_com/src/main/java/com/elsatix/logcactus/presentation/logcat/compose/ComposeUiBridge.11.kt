package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.graphics.Color as ComposeColor
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.LevelColors
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import com.elsatix.logcactus.standalone.ThemePalette
import com.elsatix.logcactus.standalone.ViewSettings
import java.awt.Color
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

class ComposeUiBridge : UiHost {

    private lateinit var palette: ThemePalette

    /** Pads or truncates a value to a fixed column width, marking truncation with an ellipsis. */
    private fun fit(value: String, width: Int): String = when {
        value.length == width -> value
        value.length < width -> value + " ".repeat(width - value.length)
        width <= 1 -> value.substring(0, 1)
        else -> value.substring(0, width - 1) + "…"
    }

    /** Row and badge colours for a log level; unknown levels fall back to the verbose colours. */
    private fun levelColor(level: String): LevelColors = when (level) {
        "DEBUG" -> LevelColors(palette.levelDebug.awtToCompose(), palette.badgeDebugBg.awtToCompose(), palette.badgeDebugFg.awtToCompose())
        "INFO" -> LevelColors(palette.levelInfo.awtToCompose(), palette.badgeInfoBg.awtToCompose(), palette.badgeInfoFg.awtToCompose())
        "WARN" -> LevelColors(palette.levelWarn.awtToCompose(), palette.badgeWarnBg.awtToCompose(), palette.badgeWarnFg.awtToCompose())
        "ERROR" -> LevelColors(palette.levelError.awtToCompose(), palette.badgeErrorBg.awtToCompose(), palette.badgeErrorFg.awtToCompose())
        "ASSERT" -> LevelColors(palette.levelAssert.awtToCompose(), palette.badgeAssertBg.awtToCompose(), palette.badgeAssertFg.awtToCompose())
        else -> LevelColors(palette.levelVerbose.awtToCompose(), palette.badgeVerboseBg.awtToCompose(), palette.badgeVerboseFg.awtToCompose())
    }

    private fun clamp(value: Int, min: Int, max: Int) = maxOf(min, minOf(max, value))

    /** Converts an AWT colour to a Compose colour via its packed ARGB value. */
    private fun Color.awtToCompose(): ComposeColor =
        ComposeColor((alpha and 0xff shl 24) or (red and 0xff shl 16) or (green and 0xff shl 8) or (blue and 0xff))

    internal data class RenderResult(
        val processes: List<ProcessOption>,
        val rows: List<LogEntry>,
        val tags: List<String>,
        val packages: List<String>,
        val processNames: List<String>,
    )

    /** The current view settings as a single snapshot. */
    internal fun currentViewSettings() = ViewSettings(
        showTime = showTime, showTag = showTag, showAppName = showAppName, showProcess = showProcess,
        timeWidth = timeWidth, tagWidth = tagWidth, appNameWidth = appNameWidth, processWidth = processWidth,
        fontSize = logFontSize, wrapLines = wrapLines, foldStacks = foldStacks,
        autoExpandJson = autoExpandJson, hideDuplicateTags = hideDuplicateTags, autoExpandUrls = autoExpandUrls,
    )

    private fun applyViewSettings(v: ViewSettings) {
        showTime = v.showTime; showTag = v.showTag
        showAppName = v.showAppName; showProcess = v.showProcess
        timeWidth = v.timeWidth; tagWidth = v.tagWidth
        appNameWidth = v.appNameWidth; processWidth = v.processWidth
        logFontSize = v.fontSize
        wrapLines = v.wrapLines; foldStacks = v.foldStacks
        autoExpandJson = v.autoExpandJson; hideDuplicateTags = v.hideDuplicateTags
        autoExpandUrls = v.autoExpandUrls
    }

    private data class Quad(val a: String?, val b: String, val c: String, val d: String)

    /** Confirmation dialog request. */
    class ConfirmRequest(
        val title: String,
        val message: String,
        val confirmLabel: String,
        val onConfirm: () -> Unit,
    )

    /** A labelled action attached to a notice. */
    class NoticeAction(val label: String, val run: () -> Unit)

    /**
     * Pedido de gravação: total de linhas ("todos") e linhas mostradas com filtros ("mostrados").
     */
    class SaveRequest(
        val allCount: Int,
        val visibleCount: Int,
    )

    class Bookmark(val entry: LogEntry, val text: String)

    /** Search matches per row and the current match, for the Canvas. */
    class CanvasHighlight(
        val byRow: Map<Int, List<SearchMatch>>,
        val current: SearchMatch?,
    )

    /** Scroll target for the Canvas: an entry and, optionally, its item. */
    class CanvasScroll(val entry: LogEntry, val item: CanvasItem? = null)

    /** Clipboard transferable carrying a single image. */
    private class ImageSelection(private val image: Image) : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
        override fun getTransferData(flavor: DataFlavor): Any {
            if (isDataFlavorSupported(flavor)) return image
            throw UnsupportedFlavorException(flavor)
        }
    }

    companion object {
        val BUFFER_OPTIONS: List<Long> = emptyList()
    }
}
