/*
 * Builds a vertical strip of icon buttons that turn clicks into calls on the logcat session, the
 * view options, the device tools or lambdas supplied by the caller. Follow-tail state and bookmark
 * and stack navigation belong to the caller and arrive as a flag and callbacks. Pause state,
 * bookmarks, crashes and the selected target are read straight from the session each time the
 * strip recomposes. Each menu button owns one remembered flag: setting it true shows a popup
 * anchored in a Box, and every item and every dismissal sets it back to false.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.LogcatSession
import com.elsatix.logcactus.plugin.ViewOptions
import com.elsatix.logcactus.plugin.tools.DeviceTools
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.ToggleableIconActionButton
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Left vertical toolbar: clearing, follow-tail, pause, restart, soft-wrap,
 * stack-trace folding and navigation, plus the bookmark, crash, bug-report,
 * device and configure menus.
 */
@Composable
fun ToolStrip(
    session: LogcatSession,
    followTail: Boolean,
    onFollowTailChange: (Boolean) -> Unit,
    onBugReportSelection: () -> Unit,
    onBugReportBookmarks: () -> Unit,
    onJump: (LogEntry) -> Unit,
    onPrevBookmark: () -> Unit,
    onNextBookmark: () -> Unit,
    onPrevStack: () -> Unit,
    onNextStack: () -> Unit,
    tools: DeviceTools,
    options: ViewOptions,
) {
    // Each flag is remembered on its own, so opening one menu does not close another, and all of
    // them reset to closed if the strip leaves composition.
    var bookmarksMenu by remember { mutableStateOf(false) }
    var crashesMenu by remember { mutableStateOf(false) }
    var bugMenu by remember { mutableStateOf(false) }
    var configMenu by remember { mutableStateOf(false) }
    var deviceMenu by remember { mutableStateOf(false) }

    // The column takes the full available height and stacks the buttons from the top with 2 dp
    // gaps, centred across the strip's width.
    Column(
        modifier = Modifier.fillMaxHeight().padding(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clearing goes straight to the session through a function reference, with no confirmation
        // step.
        IconActionButton(AllIconsKeys.Actions.GC, "Clear Logcat", onClick = session::clear) { Text("Clear Logcat") }
        // The toggle only displays the caller's flag and reports the requested value through
        // onFollowTailChange, so the caller must feed the new state back for the button to change.
        ToggleableIconActionButton(AllIconsKeys.RunConfigurations.Scroll_down, "Scroll to the End", followTail, onFollowTailChange) {
            Text("Scroll to the End")
        }
        // The checked state and the Resume or Pause label both come from session.paused, so the
        // session's own flag decides which way the next click goes.
        ToggleableIconActionButton(
            AllIconsKeys.Actions.Pause,
            "Pause",
            session.paused,
            onValueChange = { session.togglePause() },
        ) { Text(if (session.paused) "Resume" else "Pause") }
        IconActionButton(AllIconsKeys.Actions.Restart, "Restart", onClick = session::restart) { Text("Restart") }
        // Soft-wrap and stack folding pass the requested value to the ViewOptions apply methods,
        // and the checked state shown here is read back from those options.
        ToggleableIconActionButton(
            AllIconsKeys.Actions.ToggleSoftWrap,
            "Soft-Wrap",
            options.softWrap,
            onValueChange = { value: Boolean -> options.applySoftWrap(value) },
        ) { Text("Soft-Wrap") }
        ToggleableIconActionButton(
            AllIconsKeys.Actions.Collapseall,
            "Fold stack traces",
            options.foldStacks,
            onValueChange = { value: Boolean -> options.applyFoldStacks(value) },
        ) { Text("Fold stack traces") }
        // The stack-trace buttons only forward to the caller, and the strip keeps no stack
        // positions of its own.
        IconActionButton(AllIconsKeys.Actions.PreviousOccurence, "Previous stack trace", onClick = onPrevStack) {
            Text("Previous stack trace")
        }
        IconActionButton(AllIconsKeys.Actions.NextOccurence, "Next stack trace", onClick = onNextStack) {
            Text("Next stack trace")
        }

        // Wrapping the button in a Box places the popup relative to the bookmark button.
        Box {
            // The tooltip reads the bookmark count at composition time, so three bookmarks show
            // "Bookmarks (3)".
            IconActionButton(
                AllIconsKeys.Nodes.Bookmark,
                "Bookmarks",
                onClick = { bookmarksMenu = true },
            ) { Text("Bookmarks (${session.bookmarks.size})") }
            if (bookmarksMenu) {
                // Dismissing the popup clears its flag, and the lambda ends with true as its
                // result.
                PopupMenu(
                    onDismissRequest = { bookmarksMenu = false; true },
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each item clears the menu flag before running its action, so the popup
                    // closes whichever action is chosen.
                    selectableItem(false, onClick = { bookmarksMenu = false; onNextBookmark() }) { Text("Next") }
                    selectableItem(false, onClick = { bookmarksMenu = false; onPrevBookmark() }) { Text("Previous") }
                    separator()
                    selectableItem(false, onClick = { bookmarksMenu = false; session.clearBookmarks() }) {
                        Text("Clear bookmarks (${session.bookmarks.size})")
                    }
                }
            }
        }

        Box {
            // The label adds up the count of every crash group rather than counting groups, so two
            // groups with counts 3 and 1 read "Crashes and ANRs (4)".
            val crashesText = if (session.crashes.isEmpty()) {
                "No crashes or ANRs"
            } else {
                "Crashes and ANRs (${session.crashes.sumOf { it.count }})"
            }
            // The button is disabled while the list is empty, so the crash menu can only open with
            // at least one item.
            IconActionButton(
                AllIconsKeys.General.Error,
                "Crashes and ANRs",
                enabled = session.crashes.isNotEmpty(),
                onClick = { crashesMenu = true },
            ) { Text(crashesText) }
            if (crashesMenu) {
                PopupMenu(
                    onDismissRequest = { crashesMenu = false; true },
                    horizontalAlignment = Alignment.Start,
                ) {
                    // There is one item per crash group, and choosing one jumps through onJump to
                    // that group's lastEntry.
                    session.crashes.forEach { crash ->
                        selectableItem(false, onClick = { crashesMenu = false; onJump(crash.lastEntry) }) {
                            // Titles are cut to their first 80 characters, so a 200-character
                            // title shows only its start after the kind and the count.
                            Text("${crash.kind.name} ×${crash.count}  ${crash.title.take(80)}")
                        }
                    }
                }
            }
        }

        Box {
            IconActionButton(
                AllIconsKeys.Actions.Share,
                "Bug report",
                onClick = { bugMenu = true },
            ) { Text("Bug report") }
            if (bugMenu) {
                PopupMenu(
                    onDismissRequest = { bugMenu = false; true },
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Both bug-report choices only forward to the caller, and the bookmarks item
                    // shows the current bookmark count.
                    selectableItem(false, onClick = { bugMenu = false; onBugReportSelection() }) { Text("Selection") }
                    selectableItem(false, onClick = { bugMenu = false; onBugReportBookmarks() }) {
                        Text("Bookmarks (${session.bookmarks.size})")
                    }
                }
            }
        }

        Box {
            // The button stays disabled while session.selected is null, so none of the device or
            // app actions can be started from here until a target is selected.
            IconActionButton(
                AllIconsKeys.Nodes.Services,
                "Device and app",
                enabled = session.selected != null,
                onClick = { deviceMenu = true },
            ) { Text("Device and app") }
            if (deviceMenu) {
                PopupMenu(
                    onDismissRequest = { deviceMenu = false; true },
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every item forwards to one DeviceTools method after closing the menu; the
                    // separators split Wi-Fi handling, app actions, the screenshot and session
                    // files.
                    selectableItem(false, onClick = { deviceMenu = false; tools.connectWifi() }) { Text("Connect over Wi-Fi (adb tcpip)") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.disconnectWifi() }) { Text("Disconnect Wi-Fi device") }
                    separator()
                    selectableItem(false, onClick = { deviceMenu = false; tools.restartApp() }) { Text("Restart app") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.forceStop() }) { Text("Stop app") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.clearCache() }) { Text("Clear cache") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.clearData() }) { Text("Clear data") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.openDeepLink() }) { Text("Open link") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.appInfo() }) { Text("App info") }
                    separator()
                    selectableItem(false, onClick = { deviceMenu = false; tools.screenshot() }) { Text("Take screenshot") }
                    separator()
                    selectableItem(false, onClick = { deviceMenu = false; tools.saveSession() }) { Text("Save session") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.openSession() }) { Text("Open session...") }
                    selectableItem(false, onClick = { deviceMenu = false; tools.compareWithSession() }) { Text("Compare with session...") }
                }
            }
        }

        Box {
            IconActionButton(
                AllIconsKeys.General.GearPlain,
                "Configure formatting",
                onClick = { configMenu = true },
            ) { Text("Configure formatting") }
            if (configMenu) {
                // The formatting options live in ConfigurePopup, which gets a dismiss callback
                // that clears this flag.
                ConfigurePopup(options, onDismiss = { configMenu = false })
            }
        }
    }
}
