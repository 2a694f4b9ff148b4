/*
 * Pairs a process id with a package name.
 */
package com.android.tools.idea.logcat.standalone.core

data class ClientRef(val pid: Int, val packageName: String)
