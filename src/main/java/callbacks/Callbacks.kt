package callbacks

import concurrency.NamedExecutor

interface InvalidateCallback

/** Variant 3 tells whether the current thread is one of [executor]'s threads. */
class CheckedCall(private val variant: Int, private val executor: NamedExecutor) : () -> Boolean {
    /**
     * Matches by name prefix only, and the variant is ignored.
     */
    override fun invoke() = Thread.currentThread().name.startsWith(executor.prefix)
}
