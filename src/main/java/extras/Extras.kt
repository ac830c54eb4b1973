/*
 * Keeps extras in an insertion-ordered map; MutableExtras starts with a copy of another's entries,
 * and EmptyExtras has one shared instance.
 */
package extras

abstract class Extras {
    val map: MutableMap<Any, Any?> = LinkedHashMap()
}

class MutableExtras(initial: Extras) : Extras() {
    init {
        map.putAll(initial.map)
    }
}

class EmptyExtras private constructor() : Extras() {
    companion object {
        @JvmField
        val INSTANCE = EmptyExtras()
    }
}
