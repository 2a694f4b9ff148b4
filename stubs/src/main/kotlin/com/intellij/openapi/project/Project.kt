// Stand-in for IntelliJ's Project (a folder; its light services and persisted state) and
// DumbAwareAction.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.File
import javax.swing.Icon

/**
 * A project is a folder. Each light service is created once, on first use, from its constructor
 * shape (no arguments, a [Project], a [CoroutineScope] that lives as long as the project); a
 * persistent state component is kept in `.idea/<state name>.json` under the folder.
 */
class Project(val basePath: File) : ComponentManager, Disposable {
    private val services = HashMap<Class<*>, Any>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var isDisposed = false
        private set

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        services.getOrPut(serviceClass) { create(serviceClass) } as T
    }

    private fun create(c: Class<*>): Any {
        val constructor = c.constructors.single()
        val args = constructor.parameterTypes.map { if (it == CoroutineScope::class.java) scope else this }
        val service = constructor.newInstance(*args.toTypedArray())
        val name = c.getAnnotation(State::class.java)?.name
        if (service is SimplePersistentStateComponent<*> && name != null) {
            service.keepIn(File(basePath, ".idea/$name.json"))
        }
        return service
    }

    override fun dispose() {
        isDisposed = true
        scope.cancel()
    }
}

abstract class DumbAwareAction(text: String?, description: String?, icon: Icon?) : AnAction(text, description, icon)
