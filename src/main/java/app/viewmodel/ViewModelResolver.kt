/*
 * Returns the view model kept in a store under a string key, and creates and stores one through
 * the factory when the key holds nothing of the requested class.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.viewmodelstore.LockObject
import app.viewmodelstore.ViewModelKeys
import kotlin.reflect.KClass

class ViewModelResolver(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val defaultExtras: CreationExtras,
) {
    private val lock = LockObject()

    fun <T : ViewModel> getViewModel(
        modelClass: KClass<T>,
        key: String = ViewModelKeys.defaultKey(modelClass),
    ): T {
        // Lookup, creation and put all run under one lock, so two concurrent calls for the same
        // key get the same instance.
        synchronized(lock) {
            val viewModel = store.get(key)
            return if (modelClass.isInstance(viewModel)) {
                (factory as? ViewModelProvider.OnRequeryFactory)?.onRequery(viewModel!!)
                @Suppress("UNCHECKED_CAST")
                viewModel as T
            } else {
                // The factory gets a fresh copy of the defaults plus the key, so it can read the
                // key while the default extras stay unchanged.
                val mutableExtras = MutableCreationExtras(defaultExtras)
                mutableExtras[ViewModelProvider.VIEW_MODEL_KEY] = key
                ViewModelFactoryCompat.createViewModel(this.factory, modelClass, mutableExtras)
                    .also { store.put(key, it) }
            }
        }
    }
}
