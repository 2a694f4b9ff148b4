// Stand-in for IntelliJ's com.intellij.openapi.diagnostic.Logger and logger<T>(), over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
    /**
     * Only warn exists here, unlike IntelliJ's Logger, which also has info, debug and error.
     */
    fun warn(message: String, t: Throwable) = log.log(Level.WARNING, message, t)

    companion object {
        @JvmStatic
        fun getInstance(c: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(c.name))
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
