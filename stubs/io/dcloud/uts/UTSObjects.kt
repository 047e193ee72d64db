/*
 * Stand-in for the uni-app runtime's object types (io.dcloud.uts), which no registry serves:
 * UTSObject, UTSJSONObject and _uO, the JsonNotNull marker, and UTSCallback, the host's handle on a
 * script function.
 */
package io.dcloud.uts

import java.lang.reflect.Modifier

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject {
    /** Lists the fields of the subclasses, as the script side would see them. */
    override fun toString(): String =
        generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != UTSObject::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .joinToString(", ", "{", "}") { it.isAccessible = true; "${it.name}: ${it.get(this)}" }
}

open class UTSJSONObject : UTSObject() {
    private val values = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    operator fun get(key: String): Any? = values[key]

    override fun toString(): String = values.toString()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject =
    UTSJSONObject().apply { for ((key, value) in pairs) set(key, value) }

/** A script function handed to a plugin; fnJS caches the plugin's own wrapper for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}
