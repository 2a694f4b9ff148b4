/*
 * A single shared no-argument action whose invocation does nothing.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private object InvalidateAction : () -> Unit {
        override fun invoke() {}
    }
