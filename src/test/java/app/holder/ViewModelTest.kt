/*
 * Tests TaggedHolder.getOrCreateViewModel over a store or a store owner together with a factory. A
 * model is kept under its key and returned again while its class matches. A model of another class
 * under that key is cleared and replaced. An owner's default extras reach the factory along with
 * the key. A SavedStateViewModelFactory's registry is attached only when an existing model is
 * reused.
 */
package app.holder

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import extras.EmptyExtras
import extras.Extras
import extras.MutableExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewModelTest {
    class Model : ViewModel()

    class Other : ViewModel()

    /** Records the extras each model is made with. */
    private class RecordingFactory : ViewModelProvider.NewInstanceFactory() {
        /**
         * One entry per create call, so its size shows how many models were made.
         */
        val extras = ArrayList<Map<Any, Any?>>()

        override fun <T : ViewModel> create(modelClass: Class<T>, extras: Extras): T {
            this.extras += HashMap(extras.map)
            return create(modelClass)
        }
    }

    private class Owner : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
        override val viewModelStore = ViewModelStore()

        override val defaultViewModelCreationExtras =
            MutableExtras(EmptyExtras.INSTANCE).apply { map["origin"] = "owner" }
    }

    @Test
    fun getOrCreateMakesTheModelOnceWithTheOwnersExtras() {
        val owner = Owner()
        val factory = RecordingFactory()
        val holder = TaggedHolder(owner, factory)
        val model = holder.getOrCreateViewModel(Model::class.java, "key")
        assertSame(model, holder.getOrCreateViewModel(Model::class.java, "key"))
        assertSame(model, owner.viewModelStore.map["key"])
        // Exactly one creation, whose extras hold the owner's origin plus the key under
        // VIEW_MODEL_KEY.
        assertEquals(listOf(mapOf("origin" to "owner", ViewModelProvider.VIEW_MODEL_KEY to "key")), factory.extras)
    }

    @Test
    fun anotherClassReplacesAndClearsTheOldModel() {
        val store = ViewModelStore()
        val holder = TaggedHolder(store, ViewModelProvider.NewInstanceFactory())
        val old = holder.getOrCreateViewModel(Model::class.java, "key")
        val replacement = holder.getOrCreateViewModel(Other::class.java, "key")
        // The replaced model is cleared, and the new one takes its key.
        assertTrue(old.cleared)
        assertFalse(replacement.cleared)
        assertTrue(replacement is Other)
        assertSame(replacement, store.map["key"])
    }

    @Test
    fun reusedModelIsAttachedToTheFactoryRegistryOnce() {
        val registry = SavedStateRegistry()
        val lifecycle = Lifecycle()
        val holder = TaggedHolder(ViewModelStore(), SavedStateViewModelFactory(lifecycle, registry))
        val model = holder.getOrCreateViewModel(Model::class.java, "key")
        // Creating the model attaches nothing; only reuse does.
        assertTrue(registry.attached.isEmpty())
        holder.getOrCreateViewModel(Model::class.java, "key")
        holder.getOrCreateViewModel(Model::class.java, "key")
        // Two reuses still leave one entry, because attaching keeps a model that is already
        // attached.
        assertEquals(mapOf(model to lifecycle), registry.attached)
        // Without a lifecycle or registry, reuse still returns the same model and does not throw.
        val withoutLifecycle = TaggedHolder(ViewModelStore(), SavedStateViewModelFactory(null, null))
        val plain = withoutLifecycle.getOrCreateViewModel(Model::class.java, "key")
        assertSame(plain, withoutLifecycle.getOrCreateViewModel(Model::class.java, "key"))
    }
}
