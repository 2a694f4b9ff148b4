// Stand-in for IntelliJ's com.intellij.openapi.Disposable: something released when its owner goes.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
