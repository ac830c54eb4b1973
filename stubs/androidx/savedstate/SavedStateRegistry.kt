// Stand-in for the androidx saved-state registry that the lifecycle stand-in attaches models to.
package androidx.savedstate

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel

class SavedStateRegistry {
    val attached = LinkedHashMap<ViewModel, Lifecycle>()
}
