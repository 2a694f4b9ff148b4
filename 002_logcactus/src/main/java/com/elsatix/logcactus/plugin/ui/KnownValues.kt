package com.elsatix.logcactus.plugin.ui

/** Known tag, package and process values. */
class KnownValues(
    val tags: List<String> = emptyList(),
    val packages: List<String> = emptyList(),
    val processes: List<String> = emptyList(),
)
