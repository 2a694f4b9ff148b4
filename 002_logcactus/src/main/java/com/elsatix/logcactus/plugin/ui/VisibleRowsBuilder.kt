/*
 * Builds the display rows from the session's visible entries, combining its stack-folding and
 * auto-expand settings with the current toggled set and collapsed-JSON folds.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.runtime.MutableState

import com.elsatix.logcactus.plugin.LogcatSession

internal fun buildVisibleRows(
    session: LogcatSession,
    toggledState: MutableState<Set<Int>>,
    collapsedJsonState: MutableState<Map<Int, Set<Int>>>,
): List<Row> = buildRows(
    visible = session.visible,
    foldStacks = session.foldStacks,
    autoJson = session.autoExpandJson,
    toggled = toggledState.value,
    autoUrl = session.autoExpandUrls,
    collapsedJson = collapsedJsonState.value,
)
