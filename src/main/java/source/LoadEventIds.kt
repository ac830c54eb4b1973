/*
 * One process-wide atomic counter, starting at 0, from which threads can take distinct ids.
 */
package source

import java.util.concurrent.atomic.AtomicLong

object LoadEventIds {
    @JvmField
    val idSource = AtomicLong()
}
