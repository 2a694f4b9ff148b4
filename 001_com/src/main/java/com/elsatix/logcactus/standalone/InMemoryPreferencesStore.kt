/*
 * Holds preferences in a field that starts at defaults; load returns whatever was last saved, and
 * nothing outlives this instance.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogcatUiPreferences
import com.android.tools.idea.logcat.standalone.core.PreferencesStore

/** Keeps preferences in memory only; nothing is persisted. */
class InMemoryPreferencesStore : PreferencesStore {
    private var preferences = LogcatUiPreferences.defaults()
    override fun load(): LogcatUiPreferences = preferences
    override fun save(preferences: LogcatUiPreferences) {
        this.preferences = preferences
    }
}
