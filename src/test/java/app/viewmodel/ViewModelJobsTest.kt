/*
 * Unit tests for ViewModelResolver and NewInstanceFactory. The first test gives the resolver a
 * store, a recording factory that is also an OnRequeryFactory, and default extras. It checks that
 * one key yields one cached instance, that a cache hit calls onRequery instead of create, and that
 * create receives the key together with the defaults. The second test checks that
 * NewInstanceFactory builds a fresh instance from the class whatever extras it is given.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import app.viewmodelstore.NewInstanceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Counter has a public no-argument constructor, which the reflective creation in both tests needs.
 */
class Counter : ViewModel()

class ViewModelJobsTest {
    /**
     * An anonymous key lets the test put a marker value into the extras and see whether it reaches
     * the factory.
     */
    private val nameKey = object : CreationExtras.Key<String> {}

    @Test
    fun resolverKeepsOneInstancePerKeyAndHandsTheKeyToTheFactory() {
        val seen = mutableListOf<CreationExtras>()
        val requeried = mutableListOf<ViewModel>()
        val factory = object : ViewModelProvider.OnRequeryFactory(), ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Records each create call's extras; a cache hit adds nothing, so the list's size
                // counts creations.
                seen += extras
                return modelClass.getDeclaredConstructor().newInstance()
            }
            override fun onRequery(viewModel: ViewModel) { requeried += viewModel }
        }
        val store = ViewModelStore()
        val resolver = ViewModelResolver(store, factory, MutableCreationExtras().apply { set(nameKey, "defaults") })

        val first = resolver.getViewModel(Counter::class, "a")
        assertSame(first, resolver.getViewModel(Counter::class, "a"))
        // The resolver stores the instance in the ViewModelStore under the plain key "a".
        assertSame(first, store.get("a"))
        // Only the second "a" lookup was a hit, so onRequery ran once, with the cached instance.
        assertEquals(listOf<ViewModel>(first), requeried)
        assertNotSame(first, resolver.getViewModel(Counter::class, "b"))
        // There were two creations, for "a" and then "b", each carrying its key under
        // VIEW_MODEL_KEY.
        assertEquals(listOf("a", "b"), seen.map { it[ViewModelProvider.VIEW_MODEL_KEY] })
        assertEquals("defaults", seen[0][nameKey])
    }

    @Test
    fun newInstanceFactoryBuildsFromTheClassAlone() {
        val extras = MutableCreationExtras().apply { set(nameKey, "ignored") }
        val one = NewInstanceFactory.create(Counter::class, extras)
        assertEquals(Counter::class.java, one.javaClass)
        // Two calls return distinct objects, so the factory keeps no cache.
        assertNotSame(one, NewInstanceFactory.create(Counter::class, CreationExtras.Empty))
    }
}
