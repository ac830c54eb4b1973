/*
 * On each broadcast, asks the location manager whether the GPS or network provider is on, and
 * sends 1 or 0 to the sink only when that differs from the last value.
 */
package location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import channel.Events

/** Sends 1 when the GPS or network provider is enabled, else 0, each time that changes. */
class ProviderChangeReceiver(private val events: Events?) : BroadcastReceiver() {
    /**
     * Null at first, so the first broadcast always sends a value.
     */
    private var lastStatus: Int? = null

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val status = if (enabled) 1 else 0
        if (status != lastStatus) {
            lastStatus = status
            // With a null sink, lastStatus still changes, so that change is never sent later.
            events?.success(status)
        }
    }
}
