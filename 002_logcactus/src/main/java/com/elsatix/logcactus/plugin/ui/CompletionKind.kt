package com.elsatix.logcactus.plugin.ui

/**
 * Kind of value being completed depends on the context just left of the
 * cursor. Completing `level:W` inserting a suggestion gives `level:WARN `.
 */
enum class CompletionKind { KEY, LEVEL, IS, AGE, TAG, PACKAGE, PROCESS, NONE }
