/*
 * Registers the logcat application's dependency module when the Koin application starts up.
 */
package com.elsatix.logcactus.standalone

import com.elsatix.logcactus.infrastructure.di.logcatAppModule
import org.koin.core.KoinApplication

internal object KoinStartupModules : (KoinApplication) -> Unit {
    override fun invoke(koinApplication: KoinApplication) {
        koinApplication.modules(
            logcatAppModule,
        )
    }
}
