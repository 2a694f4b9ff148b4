package com.android.tools.idea.logcat.standalone.core

/** Persists saved log filters (a list, unlike the single-slot [PreferencesStore]). */
interface SavedFiltersStore {
  fun load(): List<SavedLogcatFilter>

  fun save(filters: List<SavedLogcatFilter>)
}
