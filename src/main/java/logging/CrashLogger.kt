/*
 * Logs at verbose, warning or error level under one tag, with an optional throwable; DEFAULT uses
 * the shared crash-reporting tag.
 */
package logging

import android.util.Log

class CrashLogger(private val tag: String) {
    fun verbose(msg: String) {
        Log.v(tag, msg)
    }

    fun warn(msg: String, t: Throwable?) {
        Log.w(tag, msg, t)
    }

    fun error(msg: String, t: Throwable?) {
        Log.e(tag, msg, t)
    }

    companion object {
        @JvmField
        val DEFAULT = CrashLogger("FirebaseCrashlytics")
    }
}
