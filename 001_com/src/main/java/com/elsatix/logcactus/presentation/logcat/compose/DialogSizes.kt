package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.unit.DpSize

/**
 * In-memory cache of dialog sizes, keyed by name.
 */
internal object DialogSizes {
  private val sizes = HashMap<String, DpSize>()

  /** Returns the stored DpSize for the given key, or falls back to the provided default. */
  fun get(key: String, default: DpSize): DpSize {
    return sizes[key] ?: default
  }

  /** Stores a DpSize under the given key in the in-memory cache if both dimensions are finite. */
  fun put(key: String, size: DpSize) {
    if (!size.width.value.isFinite() || !size.height.value.isFinite()) return
    sizes[key] = size
  }
}
