/*
 * Creates a ViewModel by reflection through its no-argument constructor, which the class must
 * declare.
 */
package app.viewmodelstore

import androidx.lifecycle.ViewModel

internal object ViewModelInstantiator {
    fun <T : ViewModel> newInstance(modelClass: Class<T>): T =
        modelClass.getDeclaredConstructor().newInstance()
}
