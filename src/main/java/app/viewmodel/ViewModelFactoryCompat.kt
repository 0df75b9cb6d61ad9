/*
 * Creates a view model through a factory, trying the KClass-with-extras overload first, then the
 * Class-with-extras one, then the Class-only one, moving on whenever the factory's class has no
 * runtime body for an overload and the JVM throws AbstractMethodError.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

internal object ViewModelFactoryCompat {
    @Suppress("deprecation")
    fun <T : ViewModel> createViewModel(factory: ViewModelProvider.Factory, modelClass: KClass<T>, extras: CreationExtras): T {
        return try {
            factory.create(modelClass, extras)
        } catch (e: AbstractMethodError) {
            // The factory does not implement the KClass overload; fall back to the Class overloads
            try {
                factory.create(modelClass.java, extras)
            } catch (javaClassException: AbstractMethodError) {
                factory.create(modelClass.java)
            }
        }
    }
}
