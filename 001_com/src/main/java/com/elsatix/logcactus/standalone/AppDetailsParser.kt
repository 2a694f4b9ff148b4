/*
 * Extracts package metadata from a text dump using one fixed regex per field, taking only the
 * first match of each. parse returns null unless a version field matches. Otherwise it fills
 * AppDetails, where any unmatched field becomes an empty string and debuggable stays false without
 * a flags line.
 */
package com.elsatix.logcactus.standalone

object AppDetailsParser {

    /**
     * Parses a `dumpsys package <pkg>` dump. Returns null if the dump has
     * neither a versionName nor a versionCode.
     */
    fun parse(pkg: String, dump: String): AppDetails? {
        val versionName = VERSION_NAME.find(dump)
        val versionCode = VERSION_CODE.find(dump)
        if (versionName == null && versionCode == null) return null

        val minSdk = parseGroup(dump, MIN_SDK)
        val targetSdk = parseGroup(dump, TARGET_SDK)
        val flags = FLAGS.find(dump)?.groupValues?.get(1)
        // DEBUGGABLE must be a whole space-separated token, so "[ DEBUGGABLE HAS_CODE ]" yields
        // true.
        val debuggable = flags?.split(' ')?.any { it == "DEBUGGABLE" } ?: false
        // A literal "null" installer is dropped, so the installer field ends up empty.
        val installer = parseGroup(dump, INSTALLER).takeIf { it != "null" }
        val firstInstall = parseGroup(dump, FIRST)
        val lastUpdate = parseGroup(dump, LAST)

        return AppDetails(
            packageName = pkg,
            versionName = parseGroup(dump, VERSION_NAME),
            versionCode = parseGroup(dump, VERSION_CODE),
            minSdk = minSdk,
            targetSdk = targetSdk,
            debuggable = debuggable,
            installer = installer.orEmpty(),
            firstInstall = firstInstall,
            lastUpdate = lastUpdate,
        )
    }

    private fun parseGroup(dump: String, regex: Regex): String =
        regex.find(dump)?.groupValues?.get(1)?.trim().orEmpty()

    private val VERSION_NAME = Regex("""versionName=(\S+)""")
    private val VERSION_CODE = Regex("""versionCode=(\d+)""")
    private val MIN_SDK = Regex("""minSdk=(\d+)""")
    private val TARGET_SDK = Regex("""targetSdk=(\d+)""")
    /**
     * (?m) lets ^ match at each line start, so only a possibly indented line beginning with flags=
     * counts.
     */
    private val FLAGS = Regex("""(?m)^\s*flags=\[([^\]]*)]""")
    private val INSTALLER = Regex("""installerPackageName=(\S+)""")
    private val FIRST = Regex("""firstInstallTime=(.+)""")
    private val LAST = Regex("""lastUpdateTime=(.+)""")
}
