/*
 * Triggers app loading only when the completion context is for apps.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal fun refreshAppsIfNeeded(completionCtx: CompletionContext, ui: ComposeUiBridge) {
    if (completionCtx.kind == CompletionKind.APP) {
        ui.loadAppsIfNeeded()
    }
}
