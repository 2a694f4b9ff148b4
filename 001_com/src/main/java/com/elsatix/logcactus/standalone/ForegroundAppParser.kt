package com.elsatix.logcactus.standalone

/**
 * Pure string parsing for the foreground-device helpers, working on
 * `dumpsys` output.
 */
object ForegroundAppParser {
    // `topResumedActivity=ActivityRecord{... u0 com.pkg/.Main t12}` or
    // `mResumedActivity: ActivityRecord{... com.pkg/.Main ...}`.
    private val RESUMED =
        Regex("""(?:topResumedActivity|mResumedActivity|ResumedActivity)[=:]\s*ActivityRecord\{[^}]*?\s([\w.]+)/[\w.${'$'}]+""")

    // `mCurrentFocus=Window{... u0 com.pkg/com.pkg.Activity}` or mFocusedApp.
    private val FOCUS =
        Regex("""(?:mCurrentFocus|mFocusedApp)=\S*\{[^}]*?\s([\w.]+)/[\w.${'$'}]+""")

    // System surfaces that hold focus when nothing real is in the foreground.
    private val SYSTEM_SHELL = setOf(
        "com.android.systemui",
        "com.android.settings",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "android",
    )

    fun parseResumed(dump: String): String? = RESUMED.find(dump)?.groupValues?.get(1)

    fun parseFocus(dump: String): String? = FOCUS.find(dump)?.groupValues?.get(1)

    fun isSystemShell(pkg: String): Boolean {
        val p = pkg.lowercase()
        return p in SYSTEM_SHELL || "launcher" in p || "inputmethod" in p
    }
}
