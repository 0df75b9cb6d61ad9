/*
 * Factory that ignores the extras and builds every requested view model by handing its Java class
 * to ViewModelInstantiator.
 */
package app.viewmodelstore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

object NewInstanceFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return ViewModelInstantiator.newInstance(modelClass.java)
    }
}
