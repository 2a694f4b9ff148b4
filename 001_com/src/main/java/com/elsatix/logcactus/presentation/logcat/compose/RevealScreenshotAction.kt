package com.elsatix.logcactus.presentation.logcat.compose

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reveals the saved screenshot in the file manager on the IO dispatcher. */
internal class RevealScreenshotAction(
    private val bridge: ComposeUiBridge,
    private val saved: File,
) : () -> Unit {

    override fun invoke() {
        bridge.workerScope.launch(Dispatchers.IO) {
            RevealScreenshotJob(saved).run()
        }
    }
}
