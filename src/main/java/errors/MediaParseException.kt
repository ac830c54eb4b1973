/*
 * An IOException for media that failed to parse, saying whether the content itself is malformed
 * and which data type was being read.
 */
package errors

import java.io.IOException

class MediaParseException(
    message: String?,
    cause: Throwable?,
    val contentIsMalformed: Boolean,
    val dataType: Int,
) : IOException(message, cause)
