package com.elsatix.logcactus.presentation.logcat.compose

/** Resolve which package the clear-data request applies to. */
internal class ResolvePackageAction(
    private val bridge: ComposeUiBridge,
    private val serial: String?,
    private val known: String?,
) {
    suspend fun run(): String = bridge.resolvePackage(serial, known)

}
