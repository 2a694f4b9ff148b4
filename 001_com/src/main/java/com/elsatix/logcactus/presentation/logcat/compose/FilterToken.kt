package com.elsatix.logcactus.presentation.logcat.compose

/**
 * One `key:value` token of a filter query. [range] is the token's span in the query text;
 * [valid] tells whether the token is accepted by the filter syntax.
 */
internal data class FilterToken(
  val range: IntRange,
  val key: String,
  val value: String,
  val valid: Boolean,
)
