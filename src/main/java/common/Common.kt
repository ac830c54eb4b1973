/*
 * Looks up resource ids by name in the app's own package, and hands out an install id that is
 * generated once and read back from private shared preferences afterwards.
 */
package common

import android.content.Context
import java.util.UUID

object CommonHelpers {
    @JvmStatic
    fun getResourceId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}

class InstallIds(val crashlyticsInstallId: String)

/** The install id is made once and kept in SharedPreferences. */
class InstallIdManager(private val context: Context) {
    @Synchronized
    fun getInstallIds(): InstallIds {
        val prefs = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
        val id = prefs.getString("crashlytics.installation.id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("crashlytics.installation.id", it).apply() }
        return InstallIds(id)
    }
}
