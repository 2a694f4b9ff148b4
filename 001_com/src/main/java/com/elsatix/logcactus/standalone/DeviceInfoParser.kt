/*
 * Turns raw text from device queries into typed values: properties matched by line position become
 * a DeviceInfo, and version fields found anywhere in a package dump become an AppVersion.
 */
package com.elsatix.logcactus.standalone

/** Parses device properties and package version info. */
internal object DeviceInfoParser {

    /** One property per line, in order: manufacturer, model, release, SDK, fingerprint. Missing lines become empty. */
    fun parseProps(output: String): DeviceInfo {
        val lines = output.lines().map { it.trim() }
        // An index past the end yields an empty string, so a two-line output gives a blank
        // release, SDK and fingerprint.
        fun at(i: Int) = lines.getOrElse(i) { "" }
        return DeviceInfo(
            manufacturer = at(0),
            model = at(1),
            androidRelease = at(2),
            sdk = at(3),
            fingerprint = at(4),
        )
    }

    /** Pull `versionName` and `versionCode` out of a package dump. Null when neither is there. */
    fun parseVersion(pkg: String, dump: String): AppVersion? {
        val name = VERSION_NAME.find(dump)?.groupValues?.get(1)
        val code = VERSION_CODE.find(dump)?.groupValues?.get(1)
        // One found field is enough: a dump with only versionCode=42 gives an empty name and code
        // 42.
        if (name == null && code == null) return null
        return AppVersion(pkg, name.orEmpty(), code.orEmpty())
    }

    private val VERSION_NAME = Regex("""versionName=(\S+)""")
    private val VERSION_CODE = Regex("""versionCode=(\d+)""")
}
