// Stand-in for IntelliJ's light services (@Service, ComponentManager.service()) and persisted state
// (@State, @Storage, BaseState, SimplePersistentStateComponent). A state is stored as JSON: every
// change of a top-level property, and every incrementModificationCount(), writes the file.
package com.intellij.openapi.components

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
    enum class Level { PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)

interface ComponentManager {
    fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/** One stored property; [elementType] is the element class of a list. */
class StoredProperty<T>(var value: T, val elementType: Class<*>? = null) : ReadWriteProperty<BaseState, T> {
    operator fun provideDelegate(thisRef: BaseState, property: KProperty<*>) =
        also { thisRef.properties[property.name] = it }

    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    // Setting a property writes the file even when the value is unchanged, while IntelliJ's stored
    // properties count only real changes.
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
        this.value = value
        thisRef.incrementModificationCount()
    }
}

abstract class BaseState {
    @PublishedApi
    internal val properties = LinkedHashMap<String, StoredProperty<*>>()
    internal var onChange: () -> Unit = {}

    /**
     * No count is kept here: each call only runs onChange.
     */
    fun incrementModificationCount() = onChange()

    protected fun string(defaultValue: String?) = StoredProperty(defaultValue)
    protected fun property(defaultValue: Boolean) = StoredProperty(defaultValue)
    protected fun property(defaultValue: Int) = StoredProperty(defaultValue)
    protected inline fun <reified T : Any> list() = StoredProperty(mutableListOf<T>(), T::class.java)

    internal fun toJson(): JsonObject = JsonObject(properties.mapValues { toJson(it.value.value) })

    @Suppress("UNCHECKED_CAST")
    internal fun load(json: JsonObject) {
        for ((name, p) in properties) {
            val e = json[name] ?: continue
            (p as StoredProperty<Any?>).value = when (val old = p.value) {
                is Boolean -> e.jsonPrimitive.boolean
                is Int -> e.jsonPrimitive.int
                is MutableList<*> -> e.jsonArray.mapTo(ArrayList()) { item ->
                    if (BaseState::class.java.isAssignableFrom(p.elementType!!)) {
                        (p.elementType.getDeclaredConstructor().newInstance() as BaseState).also { it.load(item.jsonObject) }
                    } else item.jsonPrimitive.contentOrNull
                }
                else -> e.jsonPrimitive.contentOrNull ?: old
            }
        }
    }

    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Int -> JsonPrimitive(v)
        is BaseState -> v.toJson()
        is List<*> -> JsonArray(v.map(::toJson))
        else -> error("cannot store ${v.javaClass}")
    }
}

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) {
    val state: T = initialState

    /** Loads the state from [file] when it exists and writes it back there on every change. */
    internal fun keepIn(file: File) {
        if (file.isFile) state.load(Json.parseToJsonElement(file.readText()).jsonObject)
        // Every change rewrites the whole file at once, while IntelliJ saves persisted state
        // later, at its save points.
        state.onChange = {
            synchronized(this) {
                file.parentFile.mkdirs()
                file.writeText(state.toJson().toString())
            }
        }
    }
}
