/*
 * Builds an immutable set of AWT colors for row backgrounds, text, log levels and badge pairs,
 * taking them from an optional JSON file. load() finds the file through resolveConfigPath(), pulls
 * "key": "hex" pairs out of it with a regex, and looks up each known key, using the built-in
 * default for that one field when the key is missing or malformed. Nothing is cached, so each call
 * to load() reads the file again. lastModified() reports the same file's modification time, or -1
 * when the file is absent or unreadable.
 */
package com.elsatix.logcactus.standalone

import java.awt.Color
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern

/**
 * Цвета интерфейса из JSON. Путь: -Dlogcactus.theme.path или ~/.logcactus/theme.json.
 */
class ThemePalette(
    @JvmField val uiBgEven: Color,
    @JvmField val uiBgOdd: Color,
    @JvmField val uiBgHover: Color,
    @JvmField val uiBgActive: Color,
    @JvmField val uiTextActive: Color,
    @JvmField val uiTextPrimary: Color,
    @JvmField val uiTextMuted: Color,
    @JvmField val uiSeparator: Color,
    @JvmField val uiAccent: Color,
    @JvmField val levelError: Color,
    @JvmField val levelWarn: Color,
    @JvmField val levelInfo: Color,
    @JvmField val levelDebug: Color,
    @JvmField val levelVerbose: Color,
    @JvmField val levelAssert: Color,
    @JvmField val badgeErrorBg: Color,
    @JvmField val badgeErrorFg: Color,
    @JvmField val badgeWarnBg: Color,
    @JvmField val badgeWarnFg: Color,
    @JvmField val badgeInfoBg: Color,
    @JvmField val badgeInfoFg: Color,
    @JvmField val badgeDebugBg: Color,
    @JvmField val badgeDebugFg: Color,
    @JvmField val badgeVerboseBg: Color,
    @JvmField val badgeVerboseFg: Color,
    @JvmField val badgeAssertBg: Color,
    @JvmField val badgeAssertFg: Color,
) {
    companion object {
        @JvmStatic
        fun load(): ThemePalette {
            // The defaults are built first so that every field can fall back on its own, not only
            // the palette as a whole.
            val fallback = defaults()
            val path = resolveConfigPath()
            // A missing file is not an error: the whole default palette is returned.
            if (path == null || !Files.exists(path)) {
                return fallback
            }
            // Any failure while reading or decoding becomes null and returns the defaults. A file
            // that reads but has no matching entries still gives an all-default palette, because
            // every color() lookup misses.
            val map = runCatching {
                parseColorMap(Files.readString(path, StandardCharsets.UTF_8))
            }.getOrNull() ?: return fallback
            // Each field is resolved independently. For example, a file holding only {"uiAccent":
            // "#112233"} overrides uiAccent and leaves the other fields at their defaults.
            return ThemePalette(
                uiBgEven = color(map, "uiBgEven", fallback.uiBgEven),
                uiBgOdd = color(map, "uiBgOdd", fallback.uiBgOdd),
                uiBgHover = color(map, "uiBgHover", fallback.uiBgHover),
                uiBgActive = color(map, "uiBgActive", fallback.uiBgActive),
                uiTextActive = color(map, "uiTextActive", fallback.uiTextActive),
                uiTextPrimary = color(map, "uiTextPrimary", fallback.uiTextPrimary),
                uiTextMuted = color(map, "uiTextMuted", fallback.uiTextMuted),
                uiSeparator = color(map, "uiSeparator", fallback.uiSeparator),
                uiAccent = color(map, "uiAccent", fallback.uiAccent),
                levelError = color(map, "levelError", fallback.levelError),
                levelWarn = color(map, "levelWarn", fallback.levelWarn),
                levelInfo = color(map, "levelInfo", fallback.levelInfo),
                levelDebug = color(map, "levelDebug", fallback.levelDebug),
                levelVerbose = color(map, "levelVerbose", fallback.levelVerbose),
                levelAssert = color(map, "levelAssert", fallback.levelAssert),
                badgeErrorBg = color(map, "badgeErrorBg", fallback.badgeErrorBg),
                badgeErrorFg = color(map, "badgeErrorFg", fallback.badgeErrorFg),
                badgeWarnBg = color(map, "badgeWarnBg", fallback.badgeWarnBg),
                badgeWarnFg = color(map, "badgeWarnFg", fallback.badgeWarnFg),
                badgeInfoBg = color(map, "badgeInfoBg", fallback.badgeInfoBg),
                badgeInfoFg = color(map, "badgeInfoFg", fallback.badgeInfoFg),
                badgeDebugBg = color(map, "badgeDebugBg", fallback.badgeDebugBg),
                badgeDebugFg = color(map, "badgeDebugFg", fallback.badgeDebugFg),
                badgeVerboseBg = color(map, "badgeVerboseBg", fallback.badgeVerboseBg),
                badgeVerboseFg = color(map, "badgeVerboseFg", fallback.badgeVerboseFg),
                badgeAssertBg = color(map, "badgeAssertBg", fallback.badgeAssertBg),
                badgeAssertFg = color(map, "badgeAssertFg", fallback.badgeAssertFg),
            )
        }

        @JvmStatic
        fun resolveConfigPath(): Path? {
            // The system property takes precedence over the home directory. Whitespace is trimmed,
            // so a blank value counts as unset.
            val fromProperty = System.getProperty("logcactus.theme.path", "").trim()
            if (fromProperty.isNotEmpty()) {
                return Paths.get(fromProperty)
            }
            val home = System.getProperty("user.home", "").trim()
            // Without a home directory there is no path, and load() then returns the defaults.
            if (home.isEmpty()) {
                return null
            }
            // For example, a home of /home/u resolves to /home/u/.logcactus/theme.json.
            return Paths.get(home, ".logcactus", "theme.json")
        }

        @JvmStatic
        fun lastModified(path: Path?): Long {
            if (path == null || !Files.exists(path)) {
                return -1L
            }
            // The file can vanish or become unreadable after the existence check. That exception
            // is caught and also yields -1.
            return runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(-1L)
        }

        private fun defaults(): ThemePalette =
            ThemePalette(
                uiBgEven = rgb("1f2329"),
                uiBgOdd = rgb("1c2026"),
                uiBgHover = rgb("252d38"),
                uiBgActive = rgb("2f4b74"),
                uiTextActive = rgb("eaf2ff"),
                uiTextPrimary = rgb("dde4f1"),
                uiTextMuted = rgb("959fb0"),
                uiSeparator = rgb("2b313b"),
                uiAccent = rgb("3f6ca7"),
                levelError = rgb("ff6b68"),
                levelWarn = rgb("bbb529"),
                levelInfo = rgb("ABC023"),
                levelDebug = rgb("299999"),
                levelVerbose = rgb("bbbbbb"),
                levelAssert = rgb("ff6b68"),
                badgeErrorBg = rgb("cf5b56"),
                badgeErrorFg = rgb("000000"),
                badgeWarnBg = rgb("bbb529"),
                badgeWarnFg = rgb("000000"),
                badgeInfoBg = rgb("6a8759"),
                badgeInfoFg = rgb("e9f5e6"),
                badgeDebugBg = rgb("305d78"),
                badgeDebugFg = rgb("bbbbbb"),
                badgeVerboseBg = rgb("d6d6d6"),
                badgeVerboseFg = rgb("000000"),
                badgeAssertBg = rgb("8b3c3c"),
                badgeAssertFg = rgb("ffffff"),
            )

        /**
         * This is not a full JSON parser: it only scans the text for quoted keys paired with a
         * quoted six-digit hex value. Nesting, other value types and non-matching entries are
         * ignored. When a key repeats, the last occurrence wins, because each later put overwrites
         * the earlier one.
         */
        private fun parseColorMap(json: String): Map<String, String> {
            val result = HashMap<String, String>()
            val matcher = ENTRY.matcher(json)
            while (matcher.find()) {
                result[matcher.group(1)] = matcher.group(2)
            }
            return result
        }

        private fun color(map: Map<String, String>, key: String, fallback: Color): Color {
            val raw = map[key]
            // A key that is absent from the map gives null here, and that also falls back.
            if (raw.isNullOrBlank()) {
                return fallback
            }
            val hex = if (raw.startsWith("#")) raw.substring(1) else raw
            // The value must be exactly six hex digits once the optional '#' is removed.
            if (hex.length != 6) {
                return fallback
            }
            // If parsing throws, the per-field fallback is kept instead of failing the whole load.
            return runCatching { rgb(hex) }.getOrDefault(fallback)
        }

        /**
         * toInt(16) accepts both letter cases, and Color(int) makes an opaque color from the low
         * 24 bits. For example, "0000ff" parses to 255, giving red 0, green 0 and blue 255.
         */
        private fun rgb(hex: String): Color = Color(hex.toInt(16))

        /**
         * Group 1 captures the key (letters, digits, underscore). Group 2 captures the value,
         * including an optional leading '#'.
         */
        private val ENTRY = Pattern.compile("\"([A-Za-z0-9_]+)\"\\s*:\\s*\"(#?[0-9a-fA-F]{6})\"")
    }
}
