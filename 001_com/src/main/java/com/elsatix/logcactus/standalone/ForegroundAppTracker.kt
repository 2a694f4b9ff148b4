package com.elsatix.logcactus.standalone

/** Looks up the foreground app of a device. [current] returns the foreground package or null. */
class ForegroundAppTracker(private val shell: (serial: String, command: String) -> String? = AdbShell::run) {
    fun current(serial: String): String? {
        val resumed = shell(serial, "dumpsys activity activities | grep -E 'ResumedActivity'")
        resumed?.let { ForegroundAppParser.parseResumed(it) }?.let { return it }
        val focus = shell(serial, "dumpsys window | grep -E 'mCurrentFocus|mFocusedApp'")
        return focus?.let { ForegroundAppParser.parseFocus(it) }
    }
}
