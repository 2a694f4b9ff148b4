/*
 * Pushes every query string emitted by a collected flow straight into the session through
 * updateQuery, one call per emitted value.
 */
package com.elsatix.logcactus.plugin.ui

import com.elsatix.logcactus.plugin.LogcatSession
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each collected query string to [LogcatSession.updateQuery]. */
internal class SessionQueryCollector(private val session: LogcatSession) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.updateQuery(value)
    }
}
