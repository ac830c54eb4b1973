/*
 * Checks TaggedHolder as an event stream handler over a Context. onListen starts watching
 * provider-change broadcasts, and each change in provider state is sent through the emitter as 0
 * or 1. Repeated states and changes after onCancel send nothing, and a null context creates no
 * receiver.
 */
package app.holder

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import channel.EventEmitter
import location.ProviderChangeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sent = ArrayList<Any?>()
    private val events = object : EventEmitter {
        override fun success(event: Any?) {
            sent += event
        }
    }

    /**
     * Switches the GPS and network providers together, then idles the main looper so the broadcast
     * is delivered before the test asserts.
     */
    private fun providers(enabled: Boolean) {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
        context.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun providerChangesStreamAsOffThenOn() {
        TaggedHolder(context).onListen(null, events)
        providers(false)
        providers(true)
        assertEquals(listOf<Any?>(0, 1), sent)
    }

    @Test
    fun unchangedOrCancelledStreamsSendNothing() {
        val holder = TaggedHolder(context)
        holder.onListen(null, events)
        providers(true)
        // The second identical state adds nothing, so only changes are reported.
        providers(true)
        assertEquals(listOf<Any?>(1), sent)
        holder.onCancel(null)
        providers(false)
        assertEquals(listOf<Any?>(1), sent)

        val withoutContext = TaggedHolder(null as Context?)
        withoutContext.onListen(null, events)
        // With no context, no ProviderChangeReceiver is kept in third.
        assertFalse(withoutContext.third is ProviderChangeReceiver)
    }
}
