package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager

internal class CopyBugReportAndClose(private val close: () -> Unit, private val ui: ComposeUiBridge, private val clipboard: ClipboardManager) : () -> Unit {
  override fun invoke() { close(); ui.copyBugReport { ClipboardSetter(clipboard)(it) } }
}
