// Stand-in for IntelliJ's com.intellij.openapi.util.Disposer: a tree of disposables; disposing a
// parent disposes its children first, newest first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    fun newDisposable(debugName: String): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = debugName
    }

    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        // A child registered under a parent that is already disposed is kept here and never
        // disposed, whereas IntelliJ throws.
        children.getOrPut(parent) { ArrayList() } += child
    }

    @Synchronized
    fun isDisposed(disposable: Disposable): Boolean = disposable in disposed

    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
