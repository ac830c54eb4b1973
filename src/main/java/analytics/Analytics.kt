/*
 * Queues upload bodies per app id, sends them over HTTP one at a time and records each outcome,
 * all on the thread of the worker's looper. UploadManager.uploadNext takes the oldest body for an
 * app id from UploadDatabase, marks a round as in progress and hands it to UploadNetwork.post,
 * which calls its callback on the same thread before returning. onUploadResult deletes or marks
 * the batch's uploads, clears the in-progress flag, posts the next round after RETRY_DELAY_MS and
 * then runs the waiting tasks. UploadStorage's status map exists only after ensureReady.
 */
package analytics

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.holder.TaggedHolder
import media.SharedCalls
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

enum class Flags { DRAIN_UPLOAD_QUEUE }

interface NetworkCallback {
    fun onComplete(
        url: String?,
        statusCode: Int,
        exception: Throwable?,
        result: ByteArray?,
        headers: Map<String, List<String>>?,
    )
}

interface UploadCallback : NetworkCallback

data class PendingUpload(val rowId: Long, val createdAtMs: Long)

data class UploadStatus(val status: Int, val rowId: Long, val createdAtMs: Long)

class QueuedUpload(val id: Long, val appId: String?, val url: String, val body: ByteArray)

/**
 * Writes at the fixed priority under the tag "FA", with values after a colon and separated by
 * commas, e.g. logValues(1, 2, "sizes") prints "sizes: 1, 2".
 */
class LogChannel(private val priority: Int) {
    fun logValue(value: Any?, message: String) = log("$message: $value")

    fun logValues(a: Any?, b: Any?, message: String) = log("$message: $a, $b")

    fun logDetails(message: String, a: Any?, b: Any?, c: Any?) = log("$message: $a, $b, $c")

    private fun log(text: String) {
        Log.println(priority, "FA", text)
    }
}

class AnalyticsLog {
    val verbose = LogChannel(Log.VERBOSE)
    val warn = LogChannel(Log.WARN)
    val notice = LogChannel(Log.INFO)
}

/** Owns the looper whose thread every upload step runs on. */
class AnalyticsWorker(val looper: Looper) {
    private val log = AnalyticsLog()
    /**
     * Built with this worker, so the storage's thread check uses the same looper.
     */
    private val storage = UploadStorage(this)

    fun checkOnWorkerThread() {
        // Throws IllegalStateException on any thread but the looper's; uploadNext, onUploadResult
        // and UploadStorage.submit call it first.
        check(looper.thread == Thread.currentThread()) { "Call expected from worker thread" }
    }

    fun log() = log

    fun storage() = storage
}

class RequestContext(val forUpload: Boolean)

/** The app-side store of upload statuses by row id; it exists once [ensureReady] has run. */
class UploadStorage(private val worker: AnalyticsWorker) {
    /**
     * Null until ensureReady; DeferredTask of kind 12 writes here with !!, so it throws
     * NullPointerException if ensureReady has not run.
     */
    var statuses: MutableMap<Long, UploadStatus>? = null
        private set

    fun checkOnWorkerThread() = worker.checkOnWorkerThread()

    fun ensureReady() {
        if (statuses == null) {
            statuses = HashMap()
        }
    }

    fun createRequestContext(forUpload: Boolean) = RequestContext(forUpload)

    /**
     * Runs the task at once on the calling thread, after the thread check, rather than queuing it.
     */
    fun submit(task: Runnable) {
        worker.checkOnWorkerThread()
        task.run()
    }
}

/** The upload queue, kept in memory. */
class UploadDatabase {
    private val queue = ArrayList<QueuedUpload>()
    val failedAttempts = HashMap<Long, Int>()

    fun add(upload: QueuedUpload) {
        queue.add(upload)
    }

    /**
     * The oldest upload whose appId equals the argument; a null appId matches only uploads queued
     * with a null appId.
     */
    fun nextUpload(appId: String?) = queue.firstOrNull { it.appId == appId }

    /**
     * Null when the queue is empty, and also when the oldest upload has a null appId.
     */
    fun nextAppId() = queue.firstOrNull()?.appId

    fun hasMoreUploads(appId: String?) = nextUpload(appId) != null

    fun deleteQueuedUpload(id: Long) {
        // Removes every entry with this id; an unknown id changes nothing.
        queue.removeAll { it.id == id }
    }

    fun markAttemptFailed(id: Long) {
        // The first failure stores 1 and each later one adds 1; deleting the upload leaves its
        // count.
        failedAttempts.merge(id, 1, Int::plus)
    }
}

class UploadNetwork(private val context: Context) {
    fun isNetworkConnected(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Posts [body] to [url] and hands the outcome to [callback] on this thread. */
    fun post(url: String, body: ByteArray, callback: NetworkCallback) {
        var code = 0
        var response: ByteArray? = null
        var headers: Map<String, List<String>>? = null
        var error: IOException? = null
        try {
            // A status of 400 or more makes inputStream throw, so code keeps the status while
            // error is set and response stays null.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
            code = connection.responseCode
            headers = connection.headerFields
            response = connection.inputStream.use { it.readBytes() }
            connection.disconnect()
        } catch (e: IOException) {
            error = e
        }
        // Runs after success or an IOException; code stays 0 when no response arrived.
        callback.onComplete(url, code, error, response, headers)
    }
}

class UploadConfig {
    val enabled = HashSet<Flags>()

    /**
     * Answers from the one shared flag set, whatever appId is.
     */
    fun isEnabled(appId: String?, flag: Flags) = flag in enabled
}

class UploadManager(val worker: AnalyticsWorker, context: Context) {
    val database = UploadDatabase()
    val network = UploadNetwork(context)
    private val config = UploadConfig()
    var uploadInProgress = false

    /** Tasks that wait for the current upload round to end. */
    val waitingTasks = ArrayList<Runnable>()

    fun log() = worker.log()

    fun config() = config

    fun uploadNext(appId: String?) {
        SharedCalls.checkWorkerThread(this)
        // Returns without setting the flag when this app has nothing queued.
        val upload = database.nextUpload(appId) ?: return
        uploadInProgress = true
        network.post(upload.url, upload.body, TaggedHolder(this, appId, upload, 19))
    }

    fun scheduleNext() {
        val appId = database.nextAppId() ?: return
        // Posts for the app id that heads the whole queue, which may not be the one just uploaded;
        // nothing is posted when the queue is empty.
        Handler(worker.looper).postDelayed({ uploadNext(appId) }, RETRY_DELAY_MS)
    }

    fun finishUpload() {
        // Copies and clears first, so a task that adds to waitingTasks is kept for the next round
        // instead of running now or breaking the loop.
        val tasks = ArrayList(waitingTasks)
        waitingTasks.clear()
        tasks.forEach(Runnable::run)
    }

    /** [uploads] holds the ids of the batch's queued uploads. */
    fun onUploadResult(
        batched: Boolean,
        status: Int,
        exception: Throwable?,
        result: ByteArray?,
        appId: String?,
        uploads: List<*>?,
    ) {
        SharedCalls.checkWorkerThread(this)
        // Only 200 or 204 with no exception counts, so a 304, a 500 or a 200 with an exception
        // marks every id as a failed attempt.
        val succeeded = (status == 200 || status == 204) && exception == null
        // A null list means no ids; an element that is not a Long throws ClassCastException.
        for (id in uploads.orEmpty()) {
            if (succeeded) database.deleteQueuedUpload(id as Long) else database.markAttemptFailed(id as Long)
        }
        // Cleared before scheduling and before the waiting tasks run, so those tasks see no round
        // in progress.
        uploadInProgress = false
        scheduleNext()
        finishUpload()
    }

    companion object {
        const val RETRY_DELAY_MS = 60_000L

        @JvmStatic
        fun ensureRegistered(component: Any?) {
            checkNotNull(component) { "Upload component not created" }
        }
    }
}
