package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.elsatix.logcactus.presentation.logcat.compose.ComposeUiBridge

/**
 * One workspace tab: a logcat session's bridge together with its
 * optional controller.
 */
internal class LogcatTab(
    val id: String,
    val title: String,
    val bridge: ComposeUiBridge,
    val controller: LogcatSessionController?,
)
