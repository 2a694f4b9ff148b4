/*
 * Requests focus on the given requester once on entering composition, and again whenever a
 * different requester is passed.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun RequestRootFocus(rootFocusRequester: FocusRequester) {
    LaunchedEffect(rootFocusRequester) {
        // runCatching drops any exception from requestFocus, so a failed request leaves focus as
        // it was.
        runCatching { rootFocusRequester.requestFocus() }
    }
}
