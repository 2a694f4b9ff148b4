package com.elsatix.logcactus.standalone

import com.elsatix.logcactus.infrastructure.di.logcatAppModule
import org.koin.core.KoinApplication

/**
 * Installs the logcat app module when Koin is started for the standalone window.
 */
private object LogcatKoinModules : (KoinApplication) -> Unit {
    override fun invoke(koinApplication: KoinApplication) {
        koinApplication.modules(logcatAppModule)
    }
}
