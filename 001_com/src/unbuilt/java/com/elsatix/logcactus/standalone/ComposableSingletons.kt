/*
 * Gathers three composable lambdas into one object as mutable fields, each starting as a top-level
 * value; the two row-scoped ones draw the close and plus toolbar icons.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

public object `ComposableSingletons$ComposeLogcatApplicationKt` {

    internal var `lambda-1`: @Composable ApplicationScope.() -> Unit = ComposeLogcatApplicationLambda1

    internal var `lambda-2`: @Composable RowScope.() -> Unit = CloseTabIcon

    internal var `lambda-3`: @Composable RowScope.() -> Unit = AddTabIcon
}
