package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.skia.Image

/** A painter for the image file at [path]; null when there is none or it cannot be read. */
@Composable
internal fun rememberFileIconPainter(path: Path?): Painter? = remember(path) {
    path?.let {
        runCatching { BitmapPainter(Image.makeFromEncoded(Files.readAllBytes(it)).toComposeImageBitmap()) }.getOrNull()
    }
}
