/*
 * Joins the string forms of items with a fixed separator; null items appear as "null".
 */
package text

class TextJoiner private constructor(private val separator: String) {
    fun join(items: Iterable<*>) = items.joinToString(separator)

    companion object {
        @JvmStatic
        fun on(separator: String) = TextJoiner(separator)
    }
}
