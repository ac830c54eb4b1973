/*
 * Static wrappers over check and checkNotNull; failure throws IllegalStateException, and a
 * non-null value returns unchanged.
 */
package asserts

object StateAsserts {
    @JvmStatic
    fun checkState(b: Boolean) = check(b)

    @JvmStatic
    fun <T> checkStateNotNull(x: T?): T = checkNotNull(x)
}
