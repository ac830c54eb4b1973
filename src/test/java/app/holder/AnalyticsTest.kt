/*
 * Exercises the upload flow under Robolectric. The main looper serves as the worker, so the test
 * thread passes the worker check, and a loopback HTTP server records every body it receives and
 * answers 204. Most tests call TaggedHolder's onComplete directly and check what it leaves in the
 * manager, database, storage or a shared reference. Queued bodies read "upload-<id>", so the
 * received list shows send order. Delayed retries run only when a test advances the main looper by
 * RETRY_DELAY_MS.
 */
package app.holder

import analytics.AnalyticsWorker
import analytics.Flags
import analytics.PendingUpload
import analytics.QueuedUpload
import analytics.UploadManager
import analytics.UploadStatus
import android.os.Looper
import com.google.android.gms.internal.measurement.MeasurementEvent
import com.google.android.gms.internal.measurement.MeasurementSource
import com.sun.net.httpserver.HttpServer
import listeners.HolderListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.AppContextHolder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** The main looper is the analytics worker here. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val worker = AnalyticsWorker(Looper.getMainLooper())
    private val manager = UploadManager(worker, RuntimeEnvironment.getApplication())
    private val received = Collections.synchronizedList(ArrayList<String>())
    /**
     * Port 0 lets the system pick a free port, and the length -1 sends the 204 with no body. Each
     * test instance starts its own server, and stopServer stops it afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            received += String(exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    private val url = "http://localhost:${server.address.port}/upload"

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun queue(id: Long, appId: String) = QueuedUpload(id, appId, url, "upload-$id".toByteArray()).also {
        manager.database.add(it)
    }

    @Test
    fun uploadStatusIsFiledAndTheWaiterWoken() {
        val outcome = AtomicReference<Boolean>()
        // Waits on the reference's monitor while it is empty; since the loop checks before
        // waiting, a value set before the thread gets here does not leave it stuck.
        val waiter = thread {
            synchronized(outcome) {
                while (outcome.get() == null) (outcome as Object).wait()
            }
        }
        // Kind 18 with a 304 and no exception is expected to file status 1 for row 7 and set the
        // reference to true, waking the waiter.
        TaggedHolder(worker, outcome, PendingUpload(7, 100), 18, 0).onComplete(url, 304, null, null, null)
        // The join is bounded, so a missing notify fails the assertion below instead of hanging
        // the run.
        waiter.join(5_000)
        assertFalse(waiter.isAlive)
        assertEquals(true, outcome.get())
        val failed = AtomicReference<Boolean>()
        // A 200 that carries an exception is expected to count as failure: false, and status 2 for
        // row 8.
        TaggedHolder(worker, failed, PendingUpload(8, 100), 18, 0).onComplete(url, 200, Exception(), null, null)
        assertEquals(false, failed.get())
        // Both statuses are expected in the worker's storage, keyed by row id.
        assertEquals(mapOf(7L to UploadStatus(1, 7, 100), 8L to UploadStatus(2, 8, 100)), worker.storage().statuses)
    }

    @Test
    fun successfulUploadDrainsTheAppsQueueThenSchedulesTheRest() {
        queue(1, "app")
        queue(2, "app")
        queue(3, "other")
        // With the drain flag on, both "app" uploads are expected to go out within this one call,
        // because post delivers its result on the calling thread; the "other" upload waits.
        manager.config().enabled += Flags.DRAIN_UPLOAD_QUEUE
        manager.uploadNext("app")
        assertEquals(listOf("upload-1", "upload-2"), received)
        assertFalse(manager.uploadInProgress)
        // Advancing by the retry delay runs the uploadNext that scheduleNext posted, which sends
        // the "other" upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UploadManager.RETRY_DELAY_MS))
        assertEquals(listOf("upload-1", "upload-2", "upload-3"), received)
        assertFalse(manager.database.hasMoreUploads("other"))
    }

    @Test
    fun failedUploadMarksTheAttemptAndEndsTheRound() {
        val upload = queue(1, "app")
        var waited = false
        manager.waitingTasks += Runnable { waited = true }
        manager.uploadInProgress = true
        // Called directly, so the server never sees this attempt. A 500 should leave upload 1
        // queued with one failed attempt, clear the flag, and run and drop the waiting task.
        TaggedHolder(manager, "app", upload, 19).onComplete(url, 500, null, "server error".toByteArray(), null)
        assertEquals(1, manager.database.failedAttempts[1L])
        assertTrue(manager.database.hasMoreUploads("app"))
        assertFalse(manager.uploadInProgress)
        assertTrue(waited)
        assertTrue(manager.waitingTasks.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UploadManager.RETRY_DELAY_MS))
        // Only the retry reached the server.
        assertEquals(listOf("upload-1"), received)
    }

    @Test
    fun uploadResultOffTheWorkerThreadThrows() {
        var error: Throwable? = null
        // A plain thread is not the main looper's, so the worker check is expected to throw
        // IllegalStateException; join makes the captured error visible here.
        thread {
            error = runCatching { TaggedHolder(manager, "app", null, 19).onComplete(url, 200, null, null, null) }
                .exceptionOrNull()
        }.join()
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun otherKindsHandTheBatchResultToTheManager() {
        queue(1, "app")
        queue(2, "app")
        // Kind 20 hands over a list of ids: the 200 deletes upload 1, and the 503 leaves upload 2
        // with one failed attempt. The looper is never advanced, so no retry is sent.
        TaggedHolder(manager, "app", arrayListOf(1L), 20).onComplete(url, 200, null, null, null)
        TaggedHolder(manager, "app", arrayListOf(2L), 20).onComplete(url, 503, null, null, null)
        assertEquals(2L, manager.database.nextUpload("app")!!.id)
        assertEquals(mapOf(2L to 1), manager.database.failedAttempts)
    }

    @Test
    fun cloneCopiesTheEventAndItsListSharingNothing() {
        // The holder is expected to keep the event as first and a mutable list as third.
        val holder = TaggedHolder(MeasurementEvent("open", 5, mapOf("screen" to "home")))
        (holder.third as MutableList<Any?>).add(MeasurementEvent("tap", 6, null))
        // A deep copy is expected: a new event, a new params map and new list elements with equal
        // content; a holder built from an Int refuses to clone.
        val copy = holder.clone() as TaggedHolder
        val event = copy.first as MeasurementEvent
        assertNotSame(holder.first, event)
        assertNotSame((holder.first as MeasurementEvent).params, event.params)
        assertEquals(mapOf("screen" to "home"), event.params)
        val listed = (copy.third as List<*>).single() as MeasurementEvent
        assertNotSame((holder.third as List<*>).single(), listed)
        assertEquals("tap", listed.name)
        assertThrows(CloneNotSupportedException::class.java) { TaggedHolder(3).clone() }
    }

    @Test
    fun listenerIsRegisteredOnTheSource() {
        val source = MeasurementSource()
        val holder = TaggedHolder(source, AppContextHolder(RuntimeEnvironment.getApplication()))
        // Building the holder is expected to add exactly one HolderListener for it to the source.
        assertSame(holder, (source.listeners.single() as HolderListener).holder)
    }
}
