package com.elsatix.logcactus.presentation.logcat.compose

private fun refreshAppsIfNeeded(completionCtx: CompletionContext, ui: ComposeUiBridge) {
    if (completionCtx.kind == CompletionKind.APP) {
        ui.loadAppsIfNeeded()
    }
}
