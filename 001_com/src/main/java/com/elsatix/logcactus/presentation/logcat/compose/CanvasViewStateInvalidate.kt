/*
 * A no-op invalidation callback: invoking it does nothing and returns Unit.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal object CanvasViewStateInvalidate : () -> Unit {

    override fun invoke() = Unit
}
