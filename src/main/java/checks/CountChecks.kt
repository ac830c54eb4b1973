/*
 * Returns value unchanged when it is zero or more; a negative value throws
 * IllegalArgumentException naming it.
 */
package checks

object CountChecks {
    @JvmStatic
    fun checkNonnegative(name: String, value: Int): Int {
        require(value >= 0) { "$name cannot be negative but was: $value" }
        return value
    }
}
