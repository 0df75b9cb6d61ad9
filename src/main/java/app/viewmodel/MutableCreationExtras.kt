/*
 * Writable creation extras; both constructors copy the given entries into this instance's own map,
 * so later set calls never alter the source.
 */
package app.viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {
    init {
        map.putAll(initialExtras.map)
    }

    constructor(initialExtras: Map<Key<*>, Any?>) : this() {
        map.putAll(initialExtras)
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return map[key] as T?
    }

    /**
     * Associates the specified [key] with the specified [t]
     */
    operator fun <T> set(key: Key<T>, t: T) {
        map[key] = t
    }
}
