/*
 * Completion categories, one of which CompletionContext.kind holds.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal enum class CompletionKind { KEY, LEVEL, IS, AGE, TAG, PACKAGE, PROCESS, APP, NONE }
