package app.viewmodel

/**
 * Subclasses share one backing map; equality, hashing and toString depend only on its entries.
 */
public abstract class CreationExtras {
    /**
     * Key for an object stored in [CreationExtras]. It is used to
     * retrieve typed objects from [CreationExtras].
     *
     * @param T object's type
     */
    public interface Key<T>

    private val extras = mutableMapOf<Key<*>, Any?>()

    /**
     * A mutable [Map] of elements from [Key] to an [Any]. These elements will
     * be passed into [ViewModelProvider.Factory.create].
     */
    public val map: MutableMap<Key<*>, Any?>
        get() = extras

    /**
     * Returns the value to which the specified [key] is mapped, or `null`
     * if this map contains no mapping for the [key].
     */
    public abstract operator fun <T> get(key: Key<T>): T?

    override fun equals(other: Any?): Boolean {
        // Compares stored entries only, so two different subclasses holding the same entries are
        // equal.
        return other is CreationExtras &&
            other.extras == this.extras
    }

    override fun hashCode(): Int {
        return map.hashCode()
    }

    override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }

    /**
     * Default implementation of [CreationExtras] that doesn't contain any values.
     */
     object Empty : CreationExtras() {
        /**
         * Returns null for every key without reading the backing map.
         */
        override fun <T> get(key: Key<T>): T? = null
    }

    public companion object
}
