/*
 * Starts the desktop logcat viewer and draws its tabbed window. main sets a macOS dark appearance
 * property, starts the freeze watchdog, then runs a Compose application whose content comes from
 * LogcatApplicationContent. LogcatTabsScreen stacks LogcatTabBar above the screen of the tab whose
 * id matches activeTabId. The bar keeps no state of its own and reports selecting, closing and
 * adding tabs through callbacks, so the caller owns the tab list and the active id.
 * newLogStreamGateway picks the log backend from a system property.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.application

import com.android.tools.idea.logcat.standalone.core.LogStreamGateway
import com.elsatix.logcactus.presentation.logcat.compose.Accent
import com.elsatix.logcactus.presentation.logcat.compose.LogcatComposeScreen
import com.elsatix.logcactus.presentation.logcat.compose.LogcatComposeTheme
import com.elsatix.logcactus.presentation.logcat.compose.TextMain
import com.elsatix.logcactus.presentation.logcat.compose.TextMuted

/**
 * Tab bar palette. TabBarBg also fills the whole window behind the active screen, not only the
 * bar.
 */
private val TabBarBg = Color(0xFF1E1F22)
private val TabBg = Color(0xFF23262D)
private val TabActiveBg = Color(0xFF2A2E35)
private val TabBorder = Color(0xFF3B424E)

/**
 * Reads logcactus.backend, defaulting to "adb", then trims and lowercases it, so " ADB " still
 * selects AdbLogStreamGateway. Any other value falls through to SimpleLogStreamGateway.
 */
internal fun newLogStreamGateway(): LogStreamGateway = when (System.getProperty("logcactus.backend", "adb").trim().lowercase()) {
    "adb" -> AdbLogStreamGateway()
    else -> SimpleLogStreamGateway()
}

fun main() {
    // Set before any window exists, because AWT reads the appearance when it starts.
    System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    // Started before the call below, because application blocks until the app exits, so nothing
    // placed after it would run while the UI is live.
    UiFreezeWatchdog.start()
    runLogcatApplication()
}

private val LogcatDesktopApp = LogcatApplicationContent.applicationContent

private fun runLogcatApplication() = application { LogcatDesktopApp() }

/**
 * Shows text in a small rounded box after the pointer rests on content for 500 ms. The box sits 12
 * dp right of and 18 dp below the cursor.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TabTip(text: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Box(
                modifier = Modifier
                    .background(Color(0xFF3C3F41), RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(text, color = TextMain, fontSize = 12.sp)
            }
        },
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(x = 12.dp, y = 18.dp)),
        content = content,
    )
}

/**
 * Draws one chip per tab in list order, then a trailing new-tab button. Only the chip whose id
 * equals activeTabId gets the active background, the accent tint and the brighter text.
 */
@Composable
internal fun LogcatTabBar(
    tabs: List<LogcatTab>,
    activeTabId: String,
    onSelect: (String) -> Unit,
    onClose: (String) -> Unit,
    onAdd: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TabBarBg)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            val active = tab.id == activeTabId
            Row(
                modifier = Modifier
                    .background(
                        if (active) TabActiveBg else TabBg,
                        RoundedCornerShape(4.dp),
                    )
                    .then(
                        if (active) Modifier.background(Accent.copy(alpha = 0.18f), RoundedCornerShape(4.dp)) else Modifier,
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tab.title,
                    modifier = Modifier.clickable { onSelect(tab.id) },
                    color = if (active) TextMain else TextMuted,
                    fontSize = 12.sp,
                )
                // The close button appears only when there are at least two tabs. With a single
                // tab it is hidden, so the bar can never ask to close the last tab.
                if (tabs.size > 1) {
                    TabTip("Close tab") {
                        // A 16 dp square with zero padding and a transparent background, so only
                        // the icon shows inside the chip.
                        Button(
                            onClick = { onClose(tab.id) },
                            modifier = Modifier.width(16.dp).height(16.dp),
                            elevation = null,
                            contentPadding = PaddingValues(0.dp),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = TextMuted,
                            ),
                            content = CloseTabIcon,
                        )
                    }
                }
            }
        }
        // Always drawn after all tabs, whatever their count.
        TabTip("New tab") {
            Button(
                onClick = onAdd,
                modifier = Modifier.width(24.dp).height(24.dp),
                elevation = null,
                contentPadding = PaddingValues(4.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color.Transparent,
                    contentColor = TextMuted,
                ),
                content = AddTabIcon,
            )
        }
    }
}

/** The window's content: the tab bar above the active tab's screen, keyed by the tab's id. */
@Composable
internal fun LogcatTabsScreen(
    tabs: List<LogcatTab>,
    activeTabId: String,
    onSelectTab: (String) -> Unit,
    onAddTab: () -> Unit,
    onCloseTab: (String) -> Unit,
) {
    LogcatComposeTheme {
        Column(modifier = Modifier.fillMaxSize().background(TabBarBg)) {
            LogcatTabBar(tabs, activeTabId, onSelectTab, onCloseTab, onAddTab)
            // If no tab has activeTabId, active is null and the body stays empty instead of
            // failing.
            val active = tabs.firstOrNull { it.id == activeTabId }
            // weight(1f) gives the screen all the height left below the bar.
            Box(modifier = Modifier.weight(1f)) {
                if (active != null) {
                    // Keying on the tab id means a switch to another tab disposes the old screen's
                    // remembered state and composes a fresh screen for the new bridge, instead of
                    // reusing state across tabs.
                    key(active.id) { LogcatComposeScreen(active.bridge) }
                }
            }
        }
    }
}
