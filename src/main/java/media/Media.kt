/*
 * Media helpers: a worker-thread assertion for upload managers, a MIME type alias map, and a
 * stream format that buildUpon turns back into a builder.
 */
package media

import analytics.UploadManager

object SharedCalls {
    @JvmStatic
    fun checkWorkerThread(manager: UploadManager) = manager.worker.checkOnWorkerThread()
}

object MimeTypeUtil {
    private val ALIASES = mapOf(
        "audio/x-flac" to "audio/flac",
        "audio/mp3" to "audio/mpeg",
        "audio/x-wav" to "audio/wav",
    )

    @JvmStatic
    fun normalizeMimeType(type: String?): String? = ALIASES[type] ?: type
}

class StreamFormatBuilder {
    var sampleMimeType: String? = null
    var subsampleOffsetUs = Long.MAX_VALUE
}

class StreamFormat(builder: StreamFormatBuilder) {
    val sampleMimeType = builder.sampleMimeType
    val subsampleOffsetUs = builder.subsampleOffsetUs

    fun buildUpon() = StreamFormatBuilder().also {
        it.sampleMimeType = sampleMimeType
        it.subsampleOffsetUs = subsampleOffsetUs
    }
}
