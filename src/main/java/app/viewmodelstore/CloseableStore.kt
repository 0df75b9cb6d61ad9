package app.viewmodelstore

/**
 * Internal implementation of an object that allows you to associate [Closeable] with the key.
 * If a [Closeable] with this key is already set, the newly set Closeable
 * replaces the old [Closeable] and the old [Closeable] is closed.
 *
 */
internal class CloseableStore {
    private val lock = LockObject()
    private val map = mutableMapOf<String, AutoCloseable>()
    private val closeables = mutableSetOf<AutoCloseable>()

    @Volatile
    private var closed: Boolean = false

    /**
     * Associates the [closeable] with the [key]. If the store is already cleared,
     * the [closeable] is closed right away.
     */
    fun addCloseable(key: String, closeable: AutoCloseable) {
        // Read outside the lock. A closeable added after clear is closed at once and not stored.
        if (closed) {
            closeWithRuntimeException(closeable)
            return
        }

        val oldCloseable: AutoCloseable?
        synchronized(lock) {
            // Only the map update is locked. The replaced closeable is closed after the lock is
            // released.
            oldCloseable = map.put(key, closeable)
        }

        // Close the closeable that was replaced, if any
        closeWithRuntimeException(oldCloseable)
    }

    /**
     * Closes all registered closeables and marks the store as cleared.
     */
    fun clear() {
        if (closed) {
            return
        }
        // Set before locking, so any later addCloseable closes its argument instead of storing it.
        closed = true
        synchronized(lock) {
            for (closeable in map.values) {
                // A failing close is rethrown as RuntimeException and ends clearing at that point.
                closeWithRuntimeException(closeable)
            }
            for (closeable in closeables) {
                closeWithRuntimeException(closeable)
            }
            closeables.clear()
        }
    }

    /**
     * Returns a [Closeable] that was previously added via [addCloseable] with associated [key],
     * or null if there is no such [Closeable].
     */
    fun getCloseable(key: String): AutoCloseable? {
        // Entries stay in the map after clear, so this can return an object that is already
        // closed.
        synchronized(lock) {
            return map[key]
        }
    }

    /**
     * Convenience function to rethrow any exceptions as [RuntimeException]
     */
    private fun closeWithRuntimeException(closeable: AutoCloseable?) {
        try {
            closeable?.let { CloseableCompat.close(it) }
        } catch (e: Exception) {
            // Wraps checked exceptions so callers need not declare or catch them.
            throw RuntimeException(e)
        }
    }
}
