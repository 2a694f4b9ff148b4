package com.elsatix.logcactus.plugin.ui

/**
 * An autocomplete suggestion. [insert] is the text to insert; [hint] is a short label shown with it.
 */
data class FilterSuggestion(val insert: String, val hint: String)
