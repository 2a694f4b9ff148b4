package com.android.tools.idea.logcat.standalone.core

interface Subscription {
  fun unsubscribe()
}
