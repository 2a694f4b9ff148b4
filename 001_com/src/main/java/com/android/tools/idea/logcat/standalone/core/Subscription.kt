/*
 * As a fun interface, any no-argument lambda can serve as this unsubscribe handle.
 */
package com.android.tools.idea.logcat.standalone.core

fun interface Subscription {
  fun unsubscribe()
}
