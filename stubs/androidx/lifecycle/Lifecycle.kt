// Stand-in for the parts of androidx.lifecycle that TaggedHolder calls, under the names it imports.
package androidx.lifecycle

import extras.Extras

/** The model kept in a store; [b] clears it. */
open class v0_2 {
    var cleared = false
        private set

    fun b() {
        cleared = true
    }
}

/** The store of models by key. */
class z0_2 {
    @JvmField
    val a: MutableMap<String, v0_2> = LinkedHashMap()
}

/** Makes models. */
interface y0_2 {
    fun <T : v0_2> b(modelClass: Class<T>): T

    fun <T : v0_2> p(modelClass: Class<T>, extras: Extras): T = b(modelClass)
}

/** A factory that also knows the lifecycle and the saved-state registry its models attach to. */
open class t0_2(val A: Lifecycle?, val B: SavedStateRegistry?) : androidx.datastore.preferences.protobuf.h_2()

class Lifecycle

class SavedStateRegistry {
    val attached = LinkedHashMap<v0_2, Lifecycle>()
}

object q0_2 {
    /** Attaches [model] to [registry] for [lifecycle]; a model already attached stays as it is. */
    @JvmStatic
    fun a(model: v0_2, registry: SavedStateRegistry, lifecycle: Lifecycle) {
        registry.attached.putIfAbsent(model, lifecycle)
    }
}

object w0_2 {
    /** The key under which the creation extras carry the model's key. */
    @JvmField
    val y = Any()
}

/** Owns a store. */
fun interface a1_2 {
    fun f(): z0_2
}

/** Has default creation extras. */
interface i_2 {
    fun c(): Extras
}
