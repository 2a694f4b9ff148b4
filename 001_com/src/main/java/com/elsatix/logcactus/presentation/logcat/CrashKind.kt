/*
 * Lists the three crash kinds that a CrashGroup's kind field holds.
 */
package com.elsatix.logcactus.presentation.logcat

enum class CrashKind { JAVA, ANR, NATIVE }
