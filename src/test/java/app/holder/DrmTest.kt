/*
 * Drives TaggedHolder's provisioning queue with two sessions whose handler records each message's
 * what and obj. The test expects enqueuing to start a request only for the first session, with its
 * message delivered once the main looper is idled. failAll must then reach every waiting session.
 * A session enqueued from inside the error callback must start its own request rather than be
 * lost.
 */
package app.holder

import android.os.Handler
import android.os.Looper
import android.os.Message
import drm.DrmSessionImpl
import drm.ProvisionTask
import drm.SessionManagerLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrmTest {
    /**
     * Filled on the main looper, so it stays empty until the looper is idled.
     */
    private val sent = ArrayList<Pair<Int, Any?>>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            sent += msg.what to msg.obj
        }
    }
    private val holder = TaggedHolder(object : SessionManagerLink {})

    @Test
    fun firstSessionProvisionsAndFailAllReportsToEveryWaitingSession() {
        val first = DrmSessionImpl({ "request-1" }, handler)
        val second = DrmSessionImpl({ "request-2" }, handler)
        holder.enqueue(first)
        holder.enqueue(second)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("request-1", first.currentProvisionRequest)
        assertNull(second.currentProvisionRequest)
        // single() also proves that the second enqueue sent no message of its own.
        val (what, task) = sent.single()
        assertEquals(1, what)
        assertEquals("request-1", (task as ProvisionTask).request)

        val error = IllegalStateException("provisioning failed")
        holder.failAll(error, true)
        for (session in listOf(first, second)) {
            assertTrue(session.inErrorState)
            assertSame(error, session.error)
            assertEquals(1, session.errorSource)
        }
        holder.failAll(null, false)
        // The second failAll found no waiting session, so the first session keeps error source 1.
        assertEquals(1, first.errorSource)
    }

    @Test
    fun sessionEnqueuedFromTheErrorCallbackStartsAFreshRequest() {
        val retry = DrmSessionImpl({ "retry" }, handler)
        val failing = object : DrmSessionImpl({ "first" }, handler) {
            override fun onProvisionError(e: Exception?, errorSource: Int) {
                super.onProvisionError(e, errorSource)
                holder.enqueue(retry)
            }
        }
        holder.enqueue(failing)
        // The override enqueues retry from within the failure callback, which should start retry's
        // own request; the next failAll then fails retry separately.
        holder.failAll(null, false)
        assertEquals(3, failing.errorSource)
        assertEquals("retry", retry.currentProvisionRequest)
        holder.failAll(null, true)
        assertEquals(1, retry.errorSource)
    }
}
