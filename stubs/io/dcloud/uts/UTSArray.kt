/*
 * Stand-in for the uni-app runtime's script collections (io.dcloud.uts), which no registry serves:
 * UTSArray with the array members the modules use, and Map built from [key, value] pairs.
 */
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)

    fun join(separator: String = ","): String = joinToString(separator)

    /** Removes the items from start on and returns them. */
    fun splice(start: Number): UTSArray<E> {
        val from = start.toInt().let { if (it < 0) maxOf(size + it, 0) else minOf(it, size) }
        val removed = UTSArray<E>()
        removed.addAll(subList(from, size))
        subList(from, size).clear()
        return removed
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

@Suppress("UNCHECKED_CAST")
open class Map<K, V>(entries: List<List<Any?>>? = null) {
    private val store = LinkedHashMap<K, V>()

    init {
        entries?.forEach { store[it[0] as K] = it[1] as V }
    }

    fun get(key: K): V? = store[key]

    fun set(key: K, value: V): Map<K, V> {
        store[key] = value
        return this
    }

    fun delete(key: K): Boolean {
        val had = store.containsKey(key)
        store.remove(key)
        return had
    }
}
