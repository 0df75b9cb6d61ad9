/*
 * Builds a default key by prefixing a fixed string to the class's canonical name.
 */
package app.viewmodelstore

import kotlin.reflect.KClass

object ViewModelKeys {
    fun defaultKey(modelClass: KClass<*>): String =
        "androidx.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.java.canonicalName
}
