package com.elsatix.logcactus.plugin.ui

/** Semantic role of a filter-query span; mapped to an editor-scheme colour by [filterOutputTransformation]. */
enum class FilterRole { KEY, OPERATOR, VALUE, QUOTED, NEGATION, LOGIC, PAREN }
