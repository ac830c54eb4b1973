/*
 * Builds read-only lists by copying: copyOf wraps a fresh ArrayList, so later changes to the
 * source do not show through; the builder ends in copyOf and transform maps into a new list.
 */
package collect

import java.util.Collections

object ImmutableSequence {
    @JvmStatic
    fun <E> copyOf(collection: Collection<E>): List<E> = Collections.unmodifiableList(ArrayList(collection))

    @JvmStatic
    fun <E> copyOfArray(array: Array<E>): List<E> = copyOf(array.asList())
}

class ImmutableSequenceBuilder(expectedSize: Int) {
    private val items = ArrayList<Any?>(expectedSize)

    fun addAll(list: List<*>) = apply { items.addAll(list) }

    fun build() = ImmutableSequence.copyOf(items)
}

object SequenceTransforms {
    @JvmStatic
    fun <F, T> transform(function: (F) -> T, list: List<F>): List<T> = list.map(function)
}
