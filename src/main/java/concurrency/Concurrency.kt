package concurrency

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs tasks on daemon threads whose names start with [prefix]. */
class NamedExecutor(val prefix: String) :
    Executor by Executors.newCachedThreadPool({ Thread(it, prefix).apply { isDaemon = true } })

object Workers {
    // Each thread in this pool is named exactly the prefix, so CheckedCall recognises it.
    @JvmField
    val blocking = NamedExecutor("Crashlytics blocking thread")
}

object ThreadChecks {
    /**
     * %s receives the current thread's name.
     */
    const val EXPECTED_BLOCKING = "Must be called on a blocking thread, was called on %s."
}

object ThreadChecker {
    /** Logs [message] when [call] is false; it never throws. */
    @JvmStatic
    fun check(call: () -> Boolean, message: String) {
        if (!call()) {
            Log.d("FirebaseCrashlytics", message.format(Thread.currentThread().name))
        }
    }
}
