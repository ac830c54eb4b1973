/*
 * Holds a DRM session's provisioning state: the pending request and, after onProvisionError, the
 * error, its source and an error flag; ProvisionTask pairs one request with its retry flag and
 * start time.
 */
package drm

import android.os.Handler

/** The device's DRM, handed in by the caller. */
fun interface DeviceDrm {
    fun getProvisionRequest(): Any?
}

open class DrmSessionImpl(val mediaDrm: DeviceDrm, val requestHandler: Handler) {
    var currentProvisionRequest: Any? = null
    var inErrorState = false
    var error: Exception? = null
    var errorSource = 0

    /**
     * Sets all three error fields; a null e still puts the session in the error state.
     */
    open fun onProvisionError(e: Exception?, errorSource: Int) {
        inErrorState = true
        error = e
        this.errorSource = errorSource
    }
}

data class ProvisionTask(val taskId: Long, val allowRetry: Boolean, val startTimeMs: Long, val request: Any?)

interface SessionManagerLink
