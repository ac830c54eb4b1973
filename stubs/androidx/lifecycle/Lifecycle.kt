// Stand-in for the parts of androidx.lifecycle that TaggedHolder calls. The served library keeps
// the members it reaches (the store's map, clear, the factory's lifecycle and registry, the
// handle controller) package-private or internal, so it can't build this code.
package androidx.lifecycle

import androidx.savedstate.SavedStateRegistry
import extras.Extras

/** The model kept in a store; [clear] clears it. */
open class ViewModel {
    var cleared = false
        private set

    /**
     * Only sets cleared here; the library's clear also calls onCleared and closes the model's
     * closeables.
     */
    fun clear() {
        cleared = true
    }
}

/** The store of models by key. */
class ViewModelStore {
    @JvmField
    val map: MutableMap<String, ViewModel> = LinkedHashMap()
}

class ViewModelProvider {
    /** Makes models. */
    interface Factory {
        fun <T : ViewModel> create(modelClass: Class<T>): T

        fun <T : ViewModel> create(modelClass: Class<T>, extras: Extras): T = create(modelClass)
    }

    /** Makes a model with its no-argument constructor. */
    open class NewInstanceFactory : Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getDeclaredConstructor().newInstance()
    }

    companion object {
        /** The key under which the creation extras carry the model's key. */
        @JvmField
        val VIEW_MODEL_KEY = Any()
    }
}

/** A factory that also knows the lifecycle and the saved-state registry its models attach to. */
open class SavedStateViewModelFactory(
    val lifecycle: Lifecycle?,
    val savedStateRegistry: SavedStateRegistry?,
) : ViewModelProvider.NewInstanceFactory()

class Lifecycle

object LegacySavedStateHandleController {
    /** Attaches [viewModel] to [registry] for [lifecycle]; a model already attached stays as it is. */
    @JvmStatic
    fun attachHandleIfNeeded(viewModel: ViewModel, registry: SavedStateRegistry, lifecycle: Lifecycle) {
        registry.attached.putIfAbsent(viewModel, lifecycle)
    }
}

/** Owns a store. */
interface ViewModelStoreOwner {
    val viewModelStore: ViewModelStore
}

/** Has default creation extras. */
interface HasDefaultViewModelProviderFactory {
    val defaultViewModelCreationExtras: Extras
}
