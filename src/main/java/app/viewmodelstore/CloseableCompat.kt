/*
 * Closes any AutoCloseable by passing the call straight to its own close method.
 */
package app.viewmodelstore

internal object CloseableCompat {
    fun close(closeable: AutoCloseable) = closeable.close()
}
