package app.holder

import analytics.UploadStatus
import analytics.UploadStorage
import android.graphics.Typeface

/** Handed in by the caller of loadFont. */
interface FontLoadCallback {
    fun notifyLoaded(typeface: Typeface)

    fun notifyFailed()
}

/**
 * Work that runs on the storage's worker. Kind 12 files an UploadStatus under its row id.
 */
class DeferredTask(
    private val storage: UploadStorage,
    private val requestContext: Any?,
    private val payload: Any?,
    private val kind: Int,
    private val variant: Int,
) : Runnable {
    override fun run() {
        // Other kinds do nothing. A later status for the same row id replaces the earlier one.
        if (kind == 12) {
            val status = payload as UploadStatus
            storage.statuses!![status.rowId] = status
        }
    }
}
