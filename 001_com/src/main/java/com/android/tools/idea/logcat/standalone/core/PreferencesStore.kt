/*
 * Loads and saves the single LogcatUiPreferences record that seeds the initial state.
 */
package com.android.tools.idea.logcat.standalone.core

interface PreferencesStore {
  fun load(): LogcatUiPreferences

  fun save(preferences: LogcatUiPreferences)
}
